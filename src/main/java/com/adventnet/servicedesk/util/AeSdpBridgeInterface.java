package com.adventnet.servicedesk.util;

import org.json.JSONObject;

/** The asset side's calls into the service desk. */
public interface AeSdpBridgeInterface {
    /** The id of the space of that level (module) with spaceObj's name and parent names; null when none. */
    Long getSpaceIDForImport(JSONObject spaceObj, String module) throws Exception;
}
