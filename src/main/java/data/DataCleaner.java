/*
 * Runnable that asks RSSReader.dataManager to clean with RSSReader.keepLastFeeds and logs how many
 * entries were removed.
 */
package data;

import Log.Log_2;

import rssreader.RSSReader;

public class DataCleaner implements Runnable {
	
	@Override
	public void run() {
		Log_2.d("Starting data cleanner");
		int count=RSSReader.dataManager.clean(RSSReader.keepLastFeeds);
		Log_2.d(count+" entries removed");
	}
}
