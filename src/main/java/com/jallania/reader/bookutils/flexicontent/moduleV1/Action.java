package com.jallania.reader.bookutils.flexicontent.moduleV1;

/**
 * Pairs an action type, normally one of the ACTION_ constants, with its value. Neither the
 * constructor nor the setters check the type, and both accept null.
 */
public class Action
{
	public static final String ACTION_URL = "url";

	public static final String ACTION_IDREF = "idref";

	public static final String ACTION_CODE = "code";

	public static final String ACTION_NAV = "nav";

	/**
	 * The only constructor always overwrites these initial values.
	 */
	private String actionType = ACTION_URL;
	private String actionValue = "";

	/**
	 * Constructor with parameters
	 * 
	 * @param actionType
	 * @param actionValue
	 */
	public Action(final String actionType, final String actionValue)
	{
		this.actionType = actionType;
		this.actionValue = actionValue;
	}

	/**
	 * @return the actionValue
	 */
	public String getActionValue()
	{
		return actionValue;
	}

	/**
	 * @param actionValue
	 *            the actionValue to set
	 */
	public void setActionValue(final String actionValue)
	{
		this.actionValue = actionValue;
	}

	/**
	 * @return the actionType
	 */
	public String getActionType()
	{
		return actionType;
	}

	/**
	 * @param actionType
	 *            the actionType to set
	 */
	public void setActionType(final String actionType)
	{
		this.actionType = actionType;
	}
}
