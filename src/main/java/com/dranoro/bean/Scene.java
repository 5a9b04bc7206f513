/*
 * Plays a stored action as a looping series of sections. Each call to play() returns the next
 * three-byte hardware signal and sets time to how long that step lasts. fromSimpleScene or
 * initSections must run first, because they load the sections, set length and point currentSection
 * at the first section; without them play and stopPlay fail. A section with nonzero intervalTime
 * ramps the intensity by interval on each call, and one with intervalTime 0 sends a single fixed
 * level for allTime.
 */
package com.dranoro.bean;

import com.dranoro.MyApplication;
import com.dranoro.util.SceneUtil;

import java.util.ArrayList;
import java.util.Arrays;

import org.litepal.crud.DataSupport;

public class Scene extends DataSupport {

	/* 发送到硬件的信号的名称 */
	private static final byte CONTROL1 = Integer.valueOf(1).byteValue();
	private static final byte CONTROL2 = Integer.valueOf(2).byteValue();
	private static final byte START = Integer.valueOf(0).byteValue();
	private static final byte END = Integer.valueOf(1).byteValue();
	private static final byte ZERO = Integer.valueOf(0).byteValue();

	/* 数据库中的属性 */
	public String name;// 动作名称
	public boolean isOrigin;// 是否是原厂动作
	public int id;// 动作的编号
	public int length;// 有多少个阶段
	public int version = 0;// 该动作的版本
	public int currentSignalIntensity = 0;// 当前信号的强度
	public int currentSectionNo = 0;// 当前在第几阶段
	public int settingIntensity = 4;// 设置的强度
	public int maxIntensity = 8;// 最大强度
	public int minIntensity = 1;// 最小强度
	
	/* 数据库中有关联的属性 （一个动作多个阶段）*/
	public ArrayList<Section> sections;// 阶段集合
	public Section currentSection;// 当前阶段
	
	/* 临时属性 */
	public long time;// 每一步的时间间距
	/**
	 * One array is reused, so each play() call overwrites the bytes it returned last time.
	 */
	private byte[] signal = new byte[3];// 当前信号
	public int type;
	
	/**
	 * Only later steps see the new value: ramp targets and fixed levels are scaled by it, while a
	 * ramp already under way continues from its current level.
	 */
	public void changeIntensity(int changedIntensity) {
		settingIntensity = changedIntensity;
	}
	
	/**
	 * 生成信号
	 * @return 当前的信号
	 */
	public byte[] play() {
		if (currentSection.intervalTime != 0) {
			/* 直线形式 */
			
			time = currentSection.intervalTime;
			// The level sent is the one already reached, and the step is added afterwards. With
			// settingIntensity 4, interval 1, end 1 and a start at 0, the calls send 0, 1, 2, 3, 4
			// and then move to the next section.
			signal[0] = CONTROL1;
			signal[1] = Integer.valueOf(currentSignalIntensity).byteValue();
			
			/* 判断是否跳转至下一阶段 */
			if (needToNextSection()) {
				// The level is not reset here, so the next section starts from wherever this ramp
				// stopped.
				toNextSection();
			} else {
				currentSignalIntensity += currentSection.interval;
			}
		} else {
			time = currentSection.allTime;
			
			if (currentSection.start == 0) {// 起始强度为0时发送一个"结束"信号
				signal[0] = CONTROL2;
				signal[1] = END;
			} else {
				// The fixed level is start scaled by settingIntensity; for example, start 1 with
				// settingIntensity 4 sends 4.
				currentSignalIntensity = (int) (currentSection.start * settingIntensity);
				signal[0] = CONTROL1;
				signal[1] = Integer.valueOf(currentSignalIntensity).byteValue();
			}
			
			/* 跳转至下一阶段 */
			toNextSection();
		}
		
		// The third byte repeats the second, so a fixed level of 4 sends 1, 4, 4 and the end
		// signal sends 2, 1, 1.
		signal[2] = signal[1];
		return signal;
	}
	
	/**
	 * 停止并初始化
	 */
	public void stopPlay(){
		// Goes back to the first section at zero intensity, so the next play() begins the action
		// again.
		currentSignalIntensity = 0;
		currentSectionNo = 0;
		currentSection = sections.get(currentSectionNo);
	}
	

	
	/**
	 * 跳转至下一阶段
	 */
	private void toNextSection() {
		currentSectionNo += 1;
		
		if (currentSectionNo == length) {// 考虑只有一个阶段的情况
			currentSectionNo = 0;
		}
		
		// Relies on length being equal to sections.size(), which initSections sets.
		currentSection = sections.get(currentSectionNo);
	}
	
	/**
	 * 判断是否需要跳转
	 */
	private boolean needToNextSection() {
		// The ramp's direction comes from the sign of interval, and its stop level is end scaled
		// by settingIntensity; an interval of 0 matches neither branch, so that section never
		// moves on.
		int nextStrength = (int) currentSection.end * settingIntensity;
		
		if (currentSection.interval > 0 && nextStrength <= currentSignalIntensity) {// 信号强度增大---->停
			return true;
		} else if(currentSection.interval < 0 && currentSignalIntensity <= nextStrength){// 信号强度减小---->停
			return true;
		}
		return false;
	}

	/**
	 * 从数据库中载入阶段或生成原厂动作
	 */
	public void initSections() {
		// Sections come from this id's entry in the application's sceneArray; if that entry has
		// none, the built-in sections for the id are used.
		sections = MyApplication.sceneArray.get(id).getSections();
		// 防止出错
		if (sections == null || sections.size()==0) {
			sections = SceneUtil.getOriginalSections(id);
		}
		length = sections.size();
		currentSection = sections.get(0);
	}
	
	/**
	 * The id argument, not the simple scene's id, becomes the scene's id, and initSections runs
	 * last so the returned scene is ready to play.
	 */
	public static Scene fromSimpleScene(SimpleScene simpleScene, int id) {
		Scene scene = new Scene();
		scene.name = simpleScene.getName();
		scene.id = id;
		scene.version = simpleScene.getVersion();
		scene.maxIntensity = simpleScene.getMaxIntensity();
		scene.minIntensity = simpleScene.getMinIntensity();
		scene.isOrigin = simpleScene.isOrigin();
		scene.initSections();
		return scene;
	}
	
	/**
	 * Copies only the descriptive fields and leaves out sections and playback state;
	 * fromSimpleScene loads the sections again by id.
	 */
	public SimpleScene getSimpleScene() {
		SimpleScene simpleScene = new SimpleScene();
		simpleScene.setId(id);
        simpleScene.setName(name);
        simpleScene.setVersion(version);
        simpleScene.setMaxIntensity(maxIntensity);
        simpleScene.setMinIntensity(minIntensity);
        simpleScene.setIsOrigin(isOrigin);
		return simpleScene;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public boolean isOrigin() {
		return isOrigin;
	}

	public void setOrigin(boolean origin) {
		isOrigin = origin;
	}

	public int getId() {
		return id;
	}

	public void setId(int id) {
		this.id = id;
	}

	public int getLength() {
		return length;
	}

	public void setLength(int length) {
		this.length = length;
	}

	public int getVersion() {
		return version;
	}

	public void setVersion(int version) {
		this.version = version;
	}

	public int getCurrentSignalIntensity() {
		return currentSignalIntensity;
	}

	public void setCurrentSignalIntensity(int currentSignalIntensity) {
		this.currentSignalIntensity = currentSignalIntensity;
	}

	public int getCurrentSectionNo() {
		return currentSectionNo;
	}

	public void setCurrentSectionNo(int currentSectionNo) {
		this.currentSectionNo = currentSectionNo;
	}

	public int getSettingIntensity() {
		return settingIntensity;
	}

	public void setSettingIntensity(int settingIntensity) {
		this.settingIntensity = settingIntensity;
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

	public ArrayList<Section> getSections() {
		return sections;
	}

	public void setSections(ArrayList<Section> sections) {
		this.sections = sections;
	}

	public Section getCurrentSection() {
		return currentSection;
	}

	public void setCurrentSection(Section currentSection) {
		this.currentSection = currentSection;
	}

	public long getTime() {
		return time;
	}

	public void setTime(long time) {
		this.time = time;
	}

	public int getType() {
		return type;
	}

	public void setType(int type) {
		this.type = type;
	}

	@Override
	public String toString() {
		return "Scene{" +
				"name='" + name + '\'' +
				", isOrigin=" + isOrigin +
				", id=" + id +
				", length=" + length +
				", version=" + version +
				", currentSignalIntensity=" + currentSignalIntensity +
				", currentSectionNo=" + currentSectionNo +
				", settingIntensity=" + settingIntensity +
				", maxIntensity=" + maxIntensity +
				", minIntensity=" + minIntensity +
				", sections=" + sections +
				", currentSection=" + currentSection +
				", time=" + time +
				", signal=" + Arrays.toString(signal) +
				'}';
	}
}
