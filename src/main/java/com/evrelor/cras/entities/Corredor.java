/*
 * Holds a runner's map position, fixed when built, and a speed that is set separately and stays
 * 0.0 until setVelocidad is called.
 */
package com.evrelor.cras.entities;

/**
 * A runner as the tracking server reports it: x is the longitude, y the latitude, and the last
 * speed sent, in m/s.
 */
public class Corredor {

	private double longitud;
	private double latitud;
	private double velocidad;

	public Corredor(double x, double y) {
		longitud = x;
		latitud = y;
	}

	public double getLongitud() {
		return longitud;
	}

	public double getLatitud() {
		return latitud;
	}

	public double getVelocidad() {
		return velocidad;
	}

	public void setVelocidad(double velocidad) {
		this.velocidad = velocidad;
	}
}
