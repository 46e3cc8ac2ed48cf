/*
 * Contract for publishing one event from two byte-array keys; it may throw IOException.
 */
package com.ellatia.haxwell.api;

import java.io.IOException;

public interface HaxwellEventPublisher {

    void publishEvent(byte[] eventKey, byte[] modifiedKey) throws IOException;

}
