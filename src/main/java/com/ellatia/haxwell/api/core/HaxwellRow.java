/*
 * Declares an empty public row type that has no fields or methods.
 */
package com.ellatia.haxwell.api.core;

public class HaxwellRow {
}
