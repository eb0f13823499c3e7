/*
 * Maps each named migration step to a numeric id, with each constant holding that id both as an
 * int and as a Long. Ids mostly rise in declaration order, but some numbers are shared.
 * getIntValue turns a stored Long back into an int id by scanning the constants, and returns -1
 * when nothing matches.
 */
package com.calvodex.rmp.patch;

/**
 * Ids are not unique: DataMigration and Start both use 0, and updateTenantName and
 * loadCustAttrForAllDomain both use 101.
 */
public enum MigrationConstants {
    DataMigration(0),
    exchangeBackupFormatChanges(54),
    reduceESShardCount(100),
    updateTenantName(101),
    loadCustAttrForAllDomain(101),
    setDefaultDomain(102),
    updateDeletedObjRetention(103),
    updateESIndexTemplate(104),

    updateAutomationPolicy(105),
    updateStorageConfig(106),

    updateCloudESStatus(107),

    createRepoForDataPaths(108),

    removeSecurityGroupDuplicates(109),

    updateRMPESOldDataDetails(110),
    enableAutoSwitchDC(111),
    updateAdsRoleVsActions(112),
    removeDuplicatesFromGroupLinksTable(113),

    createSnapshotRepository(114),

    doArchiveDBChanges(115),

    migrateDataForBackupArchive(116),

    removeUnwantedPropertiesFromIndex(117),

    updateRmpRoleVsTabs(118),

    updatePSTExportLicenseCount(119),

    updateAADApplicationStatus(120),
    updateArchiveSnapshotPath(121),

    includeAzureADMailNotification(122),

    deleteRoboUpdateManagerEntryInDB(123),

    deleteListObjectTypeEntryInSPChangeTokens(124),

    addSPBackupIdsInSystemParams(125),

    modifyAzureADMailNotificationDataJSON(126),

    updateADSLayoutForAllUsers(127),

    disableUpdateLatestDN(128),

    includeWorkDriveMailNotification(129),

    createBitlockerInfoTable(130),

    deleteCurrentInfoBitlocker(131),

    removeTotalCountFieldFromTreeIndex(132),

    updateAADApplicationPermissions(133),

    updateAADApplicationRoles(134),

    addO365BackupIdsInSystemParams(135),

    removeDuplicateSystemParams(136),

    resetFreeEditionADBackupScheduler(137),

    resetADBackupFreqID(138),

    removeTabAndDelegationEntry(139),

    pauseBackupSchedulesForDisabledDomains(140),

    //This is for Constructor Value, not to change into a migration type.
    NotInserted(-1),

    Start(0), Finish(1);

    /**
     * Both fields are public and not final, so they are equal only until some code reassigns one
     * of them.
     */
    public Long value;
    public int id;

    /**
     * Both fields are set from the same int, so each constant starts with value equal to id.
     */
    private MigrationConstants(int id) {
        this.id = id;
        this.value = Long.valueOf(id);
    }

    // Returns the id of the first constant whose value matches, or -1 if none does.
    public static int getIntValue(Long value) {
        MigrationConstants[] migraConsArray = MigrationConstants.values();
        for (int i = 0; i < migraConsArray.length; i++) {
            // Passing null throws NullPointerException when the argument is unboxed; for example,
            // 105L matches updateAutomationPolicy and returns 105.
            if (migraConsArray[i].value.longValue() == value.longValue()) {
                return migraConsArray[i].id;
            }
        }
        // NotInserted's own value is -1, so an input of -1L returns -1 as well, and a caller
        // cannot tell it apart from no match.
        return NotInserted.id;
    }
}
