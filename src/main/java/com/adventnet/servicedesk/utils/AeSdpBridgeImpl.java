package com.adventnet.servicedesk.utils;

import com.adventnet.servicedesk.util.AeSdpBridgeInterface;
import com.calvodex.servicedesk.v3api.utils.SDPAPIUtil;

import org.json.JSONObject;

public class AeSdpBridgeImpl implements AeSdpBridgeInterface {

    /** Spaces are records of their level (space_campus, space_structure, space_floor, space_room) with their parents' names. */
    @Override
    public Long getSpaceIDForImport(JSONObject spaceObj, String module) throws Exception {
        for (JSONObject space : SDPAPIUtil.getRecords(module)) {
            if (spaceObj.keySet().stream().allMatch(key -> spaceObj.getString(key).equalsIgnoreCase(space.optString(key)))) {
                return space.getLong("id");
            }
        }
        return null;
    }
}
