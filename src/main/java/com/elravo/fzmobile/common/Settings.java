package com.elravo.fzmobile.common;

import com.elravo.fzmobile.service.GameValuesProvider;

import java.io.Serializable;
import java.net.URI;

/**
 * What FzService needs to log in: the game's values, sent with the start intent and kept on disk.
 */
public class Settings implements Serializable {
	private static final long serialVersionUID = 1L;

	private final GameValuesProvider gameValuesProvider;

	public Settings(GameValuesProvider gameValuesProvider) {
		this.gameValuesProvider = gameValuesProvider;
	}

	public URI getHost() {
		return gameValuesProvider.getHost();
	}

	public GameValuesProvider getGameValuesProvider() {
		return gameValuesProvider;
	}
}
