package com.elrerex.mileycyrustopsongs;

/** How web tracks are played: streamed from their link, or downloaded first. */
public enum PlayerType {
	STREAM,
	DOWNLOAD
}
