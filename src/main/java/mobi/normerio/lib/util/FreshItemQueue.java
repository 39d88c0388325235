package mobi.normerio.lib.util;

import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

/**
 * implement a queue of items that get timestamped at adding time, so 
 * that such timestamp can be referred when fetching
 */
public class FreshItemQueue<T> {

	/**
	 * Bounded by capacity; offer() returns false instead of blocking once the queue is full.
	 */
	private final LinkedBlockingQueue<TimedItem> timedItemQueue_;
	private int staleItemCount_;
	private int noItemCount_;
	
	public FreshItemQueue(int capacity) {
		
		timedItemQueue_ = new LinkedBlockingQueue<TimedItem>(capacity);
		
	}
	
	/**
	 * gets the first item that is no older than expirasTimeSpan, discarding
	 * stale ones; waits up to wait for each item and returns null on timeout
	 */
	public T getItemFresherThan(long expirasTimeSpan, long wait, TimeUnit waitUnit) {
		
		try {
			
			while(true) {
				// The wait restarts for every poll, so the whole call can run longer than wait
				// while stale items keep being discarded.
				TimedItem item = timedItemQueue_.poll(wait, waitUnit);
				if(item == null) {
					noItemCount_++;
					return null;
				}
				// isOlderThan uses a strict comparison, so an item exactly expirasTimeSpan
				// milliseconds old still counts as fresh.
				if(!item.isOlderThan(expirasTimeSpan)) {
					return item.originalItem;
				}
				staleItemCount_++;
				
			}
		} catch(InterruptedException e) {
			// An interrupt returns null, like a timeout, and keeps the thread's interrupt status.
			Thread.currentThread().interrupt();
			return null;
		}
		
	}
	
	/**
	 * number of polls that found no item
	 */
	int getNoItemCount() {
		return noItemCount_;
	}
	
	/**
	 * number of stale items discarded
	 */
	int getStaleItemDiscardedCount() {
		return staleItemCount_;
	}

	public boolean offer(T item) {
		return timedItemQueue_.offer(new TimedItem(item));
	}

	public int size() {
		return timedItemQueue_.size(); 
	}
	private class TimedItem {
		private final T originalItem;
		private final long timestamp;
		
		private TimedItem(T originalItem) {
			this.originalItem = originalItem;
			// Age is taken from the wall clock in milliseconds, so expirasTimeSpan is in
			// milliseconds too.
			this.timestamp = System.currentTimeMillis();
		}
		
		private boolean isOlderThan(long diff) {
			return ((System.currentTimeMillis()- timestamp) > diff);
		}
	}
}
