/*
 * Contract for receiving a batch of HaxwellRow events, delivered together as one list.
 */
package com.ellatia.haxwell.api;

import com.ellatia.haxwell.api.core.HaxwellRow;

import java.util.List;

public interface HaxwellEventListener {

    void processEvents(List<HaxwellRow> haxwellEvents);

}
