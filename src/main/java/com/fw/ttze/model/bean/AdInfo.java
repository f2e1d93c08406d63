package com.fw.ttze.model.bean;

/**
 * An ad, the data that an AdDownloadHandler's results carry.
 */
public class AdInfo {
}
