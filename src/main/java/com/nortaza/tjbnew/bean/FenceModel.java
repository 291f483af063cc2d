package com.nortaza.tjbnew.bean;

/**
 * 电子围栏: centre (GPS), radius in metres and mode, as GetDevCircleFence answers it.
 */
public class FenceModel {

	private String lat;
	private String lng;
	private String radius;
	private String modeltype;

	public String getLat() {
		return lat;
	}

	public String getLng() {
		return lng;
	}

	public String getRadius() {
		return radius;
	}

	public String getModeltype() {
		return modeltype;
	}
}
