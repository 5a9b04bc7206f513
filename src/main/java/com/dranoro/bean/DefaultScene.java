/*
 * Builds a three-byte signal for a preset scene: control byte 3, then the scene number, then the
 * intensity. changeIntensity stores the new level and asks the registered listener to send a fresh
 * signal. stopPLay removes the listener, so later changes send nothing.
 */
package com.dranoro.bean;

public class DefaultScene {
	
	public String name;
	public int number;
	public int intensity = 4;
	
	private final byte CONTROL3 = Integer.valueOf(3).byteValue();
	/**
	 * Reused by every play() call, so each call overwrites the array it returned before.
	 */
	private byte[] signal = new byte[3];
	
	public byte[] play(){
		signal[0] = CONTROL3;
		signal[1] = Integer.valueOf(number).byteValue();
		signal[2] = Integer.valueOf(intensity).byteValue();
		return signal;
	}
	
	private ChangeIntensityListener changeIntensityListener;
	
	public void setListener(ChangeIntensityListener listener){
		this.changeIntensityListener = listener;
	}
	
	public void changeIntensity(int intensity){
        this.intensity = intensity;
        if(changeIntensityListener != null){
        	changeIntensityListener.sendChangeIntensitySignal();
        }
	}
	
	public void stopPLay(){
        changeIntensityListener = null;
	}
	
	public interface ChangeIntensityListener{
		public void sendChangeIntensitySignal();
	}
}
