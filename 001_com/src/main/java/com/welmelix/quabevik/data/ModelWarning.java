package com.welmelix.quabevik.data;

/**
 * Exception for warnings during model interaction.
 */
public class ModelWarning extends Exception
{
	/** Error id */
	protected int warningId;
	
	/** Warning when there are recordings attached to a visit */
	public static final int RECORDINGS_EXIST = 1;
	
	/**
	 * Constructor
	 * @param warningId warning id
	 */
	public ModelWarning(int warningId)
	{
		// Without a message, getMessage() returns null, so callers should check warningId instead.
		this.warningId = warningId;
	}

	/**
	 * Constructor
	 * @param warningId warning id
	 * @param msg warning message
	 */
	public ModelWarning(int warningId, String msg)
	{
		// warningId is one of the constants above, such as RECORDINGS_EXIST.
		super(msg);
		this.warningId = warningId;
	}
}
