/*
 * Holds the details of one game in Serializable form, filled by fromGameData from a BaseGameData
 * field by field under the runner's own names, such as pkg into packageName and horizontal into
 * orientation.
 */
package com.beldedor.gamerunner.model;

import com.beldedor.dailygames.dtd.game.BaseGameData;

import java.io.Serializable;
import java.util.List;

public class GameInfo implements Serializable {

	public String packageName;
	public String resourceUrl;

	public String gameName;
	public String orientation; //1 -> horizontal
	public String brief;

	public List<String> previews;
	public List<String> loadTips;

	public long size;
	public String md5;

	public List<String> launchers;

	public String gameKey;

	public String netType;
	public String processBack;

	public String vid;

	/**
	 * The lists are assigned by reference, so they stay shared with data; passing a null data
	 * throws NullPointerException.
	 */
	public static GameInfo fromGameData(BaseGameData data) {
		GameInfo gameInfo = new GameInfo();

		gameInfo.brief = data.brief;
		gameInfo.orientation = data.horizontal;
		gameInfo.gameKey = data.key;
		gameInfo.launchers = data.launchers;
		gameInfo.loadTips = data.loadTips;
		gameInfo.resourceUrl = data.resUrl;
		gameInfo.md5 = data.md5;
		gameInfo.size = data.size;
		gameInfo.gameName = data.name;
		gameInfo.packageName = data.pkg;
		gameInfo.previews = data.previews;

		gameInfo.netType = data.net;
		gameInfo.processBack = data.processBack;

		gameInfo.vid = data.vid;
		return gameInfo;
	}

}
