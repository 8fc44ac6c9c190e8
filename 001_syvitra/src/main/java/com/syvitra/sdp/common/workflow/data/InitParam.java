package com.syvitra.sdp.common.workflow.data;

/**
 * Init parameter of a step: the property key with its text value, or a value object that takes
 * precedence over the text.
 */
public class InitParam
{
	private String key;
	
	private String value;
	
	/**
	 * Any object type; when non-null it is used instead of the text value.
	 */
	private Object valueObject;

	public String getKey()
	{
		return key;
	}

	public void setKey(String key)
	{
		this.key = key;
	}

	public String getValue()
	{
		return value;
	}

	public void setValue(String value)
	{
		this.value = value;
	}

	public Object getValueObject()
	{
		return valueObject;
	}

	public void setValueObject(Object valueObject)
	{
		this.valueObject = valueObject;
	}
}
