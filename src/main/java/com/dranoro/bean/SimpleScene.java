/*
 * Plain holder of a scene's id, name, version, intensity bounds and origin flag; the flag's setter
 * is setIsOrigin while its getter is isOrigin.
 */
package com.dranoro.bean;

/**
 * The stored copy of a Scene's identity and limits.
 */
public class SimpleScene {
	/**
	 * Has no getter, so it is written but never read through this class.
	 */
	private int id;
	private String name;
	private int version;
	private int maxIntensity;
	private int minIntensity;
	private boolean isOrigin;

	public void setId(int id) {
		this.id = id;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public int getVersion() {
		return version;
	}

	public void setVersion(int version) {
		this.version = version;
	}

	public int getMaxIntensity() {
		return maxIntensity;
	}

	public void setMaxIntensity(int maxIntensity) {
		this.maxIntensity = maxIntensity;
	}

	public int getMinIntensity() {
		return minIntensity;
	}

	public void setMinIntensity(int minIntensity) {
		this.minIntensity = minIntensity;
	}

	public boolean isOrigin() {
		return isOrigin;
	}

	public void setIsOrigin(boolean isOrigin) {
		this.isOrigin = isOrigin;
	}
}
