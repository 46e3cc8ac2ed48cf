package com.ellatia.haxwell.api;

import java.util.List;

public interface HaxwellEventListener {
    void processEvents(List<HaxwellEvent> events);
}
