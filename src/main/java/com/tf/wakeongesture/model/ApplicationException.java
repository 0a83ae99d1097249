package com.tf.wakeongesture.model;

/**
 * An app during whose foreground run the multi-wave and flip cover modes do nothing.
 */
public class ApplicationException {
	private long id;
	private String packageName;
	private String applicationName;
	
	public ApplicationException(long id, String packageName, String applicationName) {
		this.id = id;
		this.packageName = packageName;
		this.applicationName = applicationName;
	}
	
	public long getId() {
		return id;
	}
	
	public void setId(long id) {
		this.id = id;
	}
	
	public String getPackageName() {
		return packageName;
	}
	
	public String getApplicationName() {
		return applicationName;
	}
}
