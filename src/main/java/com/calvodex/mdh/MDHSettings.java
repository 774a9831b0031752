package com.calvodex.mdh;

import com.adventnet.ds.query.Criteria;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;

/** How the help desks of this install are set up, from the MDH settings. */
public class MDHSettings {
    private static final MDHSettings MDH_SETTINGS = new MDHSettings();

    public static MDHSettings getInstance() {
        return MDH_SETTINGS;
    }

    /** Criteria that keep a user table to the current desk's users; none, as every user belongs to the one desk. */
    public Criteria getUserCriteria(String tableName) {
        return null;
    }

    public boolean isITHelpdesk() throws Exception {
        return Boolean.parseBoolean(ServiceDeskUtil.getConfigValue("MDH", "it_helpdesk"));
    }

    public boolean isMDHSetup() throws Exception {
        return Boolean.parseBoolean(ServiceDeskUtil.getConfigValue("MDH", "mdh_setup"));
    }
}
