/*
 * Maps event ids paired with an object type (User, Group, Computer, OU) to a report title. Each
 * entry can be classified as a create, delete, member add or member remove, or mapped to the
 * attribute it changes. Several ids are shared across types: 5136, 5138 and 5139 appear under
 * every type, and 4722 and 4725 under both User and Computer. An id alone therefore does not pick
 * one constant, and parse needs the object type to tell them apart.
 */
package com.calvodex.rmp.reportrestore;

public enum Reportypes {
	//Event Id - (User, Group, Computer)
	user_created(4720,"User","Recently Created Users"),
	user_deleted(4726,"User","Recently Deleted Users"),
	user_enabled(4722,"User","Recently Enabled Users"),
	user_disabled(4725,"User","Recently Disabled Users"),
	user_moved(5139,"User","Recently moved Users"),
	user_attr_modified(5136,"User","Recently attribute modified Users"),
	user_undeleted(5138,"User","Recently Undeleted Users"),
	//Security Groups
	sGroup_created1(4754,"Group","Recently Created Security Groups"),
	sGroup_created2(4727,"Group","Recently Created Security Groups"),
	sGroup_created3(4731,"Group","Recently Created Security Groups"),
	//Distribution Groups
	dGroup_created1(4759,"Group","Recently Created Distribution Groups"),
	dGroup_created2(4749,"Group","Recently Created Distribution Groups"),
	dGroup_created3(4744,"Group","Recently Created Distribution Groups"),
	//Security Groups
	sGroup_deleted1(4758,"Group","Recently Deleted Security Groups"),
	sGroup_deleted2(4730,"Group","Recently Deleted Security Groups"),
	sGroup_deleted3(4734,"Group","Recently Deleted Security Groups"),
	//Distribution Groups
	dGroup_deleted1(4763,"Group","Recently Deleted Distribution Groups"),
	dGroup_deleted2(4753,"Group","Recently Deleted Distribution Groups"),
	dGroup_deleted3(4748,"Group","Recently Deleted Distribution Groups"),
	group_moved(5139,"Group","Recently Moved Groups"),
	sGroup_userAdded1(4728,"Group","Recently Added Members to Security Groups"),
	sGroup_userAdded2(4732,"Group","Recently Added Members to Security Groups"),
	sGroup_userAdded3(4756,"Group","Recently Added Members to Security Groups"),
	dGroup_userAdded1(4751,"Group","Recently Added Members to Distribution Groups"),
	dGroup_userAdded2(4746,"Group","Recently Added Members to Distribution Groups"),
	dGroup_userAdded3(4761,"Group","Recently Added Members to Distribution Groups"),
	sGroup_userRemoved1(4729,"Group","Recently Removed Members from Security Groups"),
	sGroup_userRemoved2(4733,"Group","Recently Removed Members from Security Groups"),
	sGroup_userRemoved3(4757,"Group","Recently Removed Members from Security Groups"),
	dGroup_userRemoved1(4747,"Group","Recently Removed Members from Distribution Groups"),
	dGroup_userRemoved2(4752,"Group","Recently Removed Members from Distribution Groups"),
	dGroup_userRemoved3(4762,"Group","Recently Removed Members from Distribution Groups"),
	group_attr_modified(5136,"Group","Recently attribute modified Groups"),
	group_undeleted(5138,"Group","Recently Undeleted Groups"),
	
	computer_created(4741,"Computer","Recently created Computers"),
	computer_deleted(4743,"Computer","Recently deleted Computers"),
	computer_enabled(4722,"Computer","Recently enabled Computers"),
	computer_disabled(4725,"Computer","Recently disabled Computers"),
	computer_moved(5139,"Computer","Recently moved Computers"),
	computer_attr_modified(5136,"Computer","Recently attribute modified Computers"),
	computer_undeleted(5138,"Computer","Recently Undeleted Computers"),
	
	ou_created(5137,"OU","Recently Created OUs"),
	ou_deleted(5141,"OU","Recently Deleted OUs"),
	ou_moved(5139,"OU","Recently Moved OUs"),
	ou_attr_modified(5136,"OU","Attribute modified OUs"),
	ou_undeleted(5138,"OU","Recently Undeleted OUs");

	private int eventId;
	private String objectType,reportName;

	private Reportypes(int eventid,String objType,String name) {
		this.eventId = eventid;
		this.reportName = name;
		this.objectType=objType;
	}

	/**
	 * Returns the first constant in declaration order whose id matches and, when objType is
	 * non-null, whose type matches ignoring case. parse(5139, null) gives user_moved, parse(5139,
	 * "ou") gives ou_moved, and an unknown pair gives null.
	 */
	public static Reportypes parse(int eventId, String objType) {
		for(Reportypes report : Reportypes.values()) {
			if(report.getEventId() == eventId && (objType == null || report.getObjectType().equalsIgnoreCase(objType))) {
				return report;
			}
		}
		return null;
	}


	public int getEventId() {
		return eventId;
	}

	public String getObjectType() {
		return objectType;
	}

	public String getReportName() {
		return reportName;
	}

	/**
	 * Type names are matched case-sensitively; OU and any other value get an empty string.
	 */
	public static String getGeneralDetailsTable(String objectType)
	{
		if ("User".equals(objectType))
		{
			return "adsmusergeneraldetails";
		}
		else if ("Group".equals(objectType))
		{
			return "adsmgroupgeneraldetails";
		}
		else if ("Computer".equals(objectType))
		{
			return "adsmcomputergeneraldetails";
		}
		return "";
	}

	/**
	 * Only OU entries rename ACCOUNT_NAME, to OBJECT_NAME_TEXT; every other column or type passes
	 * through unchanged.
	 */
	public String getColumnkey(String column)
	{
		if (this.objectType == "OU" && "ACCOUNT_NAME".equals(column))
		{
			return "OBJECT_NAME_TEXT";
		}
		return column;
	}
	/**
	 * OU created events (5137) read the GUID from ADDITIONAL_INFO2, other OU events from
	 * OBJECT_NAME, and all non-OU types from OBJECT_GUID.
	 */
	public String getGuidKey(){
		if ("OU".equalsIgnoreCase(this.objectType))
		{
			if(this.eventId == 5137){
				return "ADDITIONAL_INFO2";
			}
			else
				return "OBJECT_NAME";
		}
		else
			return "OBJECT_GUID";
	}

	/**
	 * The create set includes 5138, so undeleted objects count as created, alongside the user,
	 * group, computer and OU creation ids.
	 */
	public boolean isCreatedEvent()
	{
		switch (this.eventId)
		{
			case 4720:
			case 4727:
			case 4731:
			case 4741:
			case 4744:
			case 4749:
			case 4754:
			case 4759:
			case 5137:
			case 5138:
				return true;
			default:
				return false;
		}
	}
	/**
	 * Group deletions use three ids per group kind, security and distribution, plus 4726 for
	 * users, 4743 for computers and 5141 for OUs.
	 */
	public boolean isDeletedEvent()
	{
		switch (this.eventId)
		{
			case 4726:
			case 4730:
			case 4734:
			case 4743:
			case 4748:
			case 4753:
			case 4758:
			case 4763:
			case 5141:
				return true;
			default:
				return false;
		}
	}
	/**
	 * Gives the attribute an event changes: userAccountControl for enable and disable, member for
	 * membership changes and distinguishedName for moves. Any other id, including 5136 attribute
	 * changes and all creations, returns null.
	 */
	public String getAttrKeyFromEventId(){
		switch (this.eventId){
			case 4722:
			case 4725:
				return "userAccountControl";
			case 4728:
			case 4729:
			case 4732:
			case 4733:
			case 4746:
			case 4747:
			case 4751:
			case 4752:
			case 4756:
			case 4757:
			case 4761:
			case 4762:
				return "member";
			case 5139:
				return "distinguishedName";
		}

		return null;
	}

	/**
	 * Six ids, matching the Removed Members constants above.
	 */
	public boolean isRemovedMemberEvent()
	{
		switch (this.eventId)
		{
			case 4729:
			case 4733:
			case 4747:
			case 4752:
			case 4757:
			case 4762:
				return true;
			default:
				return false;
		}
	}
	/**
	 * Six ids, matching the Added Members constants. Together with isRemovedMemberEvent they cover
	 * every id that getAttrKeyFromEventId maps to member.
	 */
	public boolean isAddedMemberEvent(){
		switch (this.eventId){
			case 4728:
			case 4732:
			case 4746:
			case 4751:
			case 4756:
			case 4761:
				return true;
			default :
				return false;
		}
	}
}
