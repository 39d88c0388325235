/*
 * Holds items until a fixed delay, set at construction, has passed since each was queued, then
 * hands them out through a blocking dequeue in due order. Each item is wrapped with its enqueue
 * time, and wrappers compare equal when their items are equal, so the enqueue variants and remove
 * can find an entry by item alone. Enqueue calls refuse new items once 1000 are held.
 */
package mobi.normerio.lib.util;

import java.util.concurrent.DelayQueue;
import java.util.concurrent.Delayed;
import java.util.concurrent.TimeUnit;

public class IdDelayQueue<E> {
	private DelayQueue<TimedItem<E>> dq_;
	private final long delayMillis_;
	static final int MAX_QUEUE_SIZE = 1000;
	
	private static class TimedItem<T> implements Delayed {
		private final T originalItem;
		private final long timestamp;
		private final long delayMillis;
		
		private TimedItem(T orig, long delay) {
			this.originalItem = orig;
			this.delayMillis = delay;
			this.timestamp = System.currentTimeMillis();
		}
		
		private T getItem() {
			return originalItem;
		}
		
		public int compareTo(Delayed other) {
			long myDelay = this.getDelay(TimeUnit.MILLISECONDS);
			long otherDelay = other.getDelay(TimeUnit.MILLISECONDS);
			
			// Orders by remaining delay, so the item due soonest sits at the head of the
			// DelayQueue.
			return (int)(myDelay-otherDelay);
		}
		
		@Override
		public boolean equals(Object other) {
			boolean isEqual = false;
			
			// Equality and hashCode look only at the wrapped item, never at timestamp or delay, so
			// a fresh wrapper built from the same item matches one already queued.
			if(other instanceof TimedItem) {
				TimedItem<T> otherItem = (TimedItem<T>)other;
				
				isEqual = this.originalItem.equals(otherItem.originalItem);
			}
			
			return isEqual;
		}
		
		/**
		 * Remaining time until due, in the unit asked for; zero or negative lets take() release
		 * the item.
		 */
		public long getDelay(TimeUnit unit) {
			return unit.convert(timestamp+delayMillis-System.currentTimeMillis(), TimeUnit.MILLISECONDS);
		}
		
		@Override
		public int hashCode() {
			return originalItem.hashCode();
		}
	}
	
	public IdDelayQueue(long delayMillis_) {
		dq_ = new DelayQueue<TimedItem<E>>();
		this.delayMillis_ = delayMillis_;
	}
	
	/**
	 * blocking. dequeue only when there is at least one element; null when the thread is
	 * interrupted while waiting, with its interrupt status kept
	 */
	public E dequeue() {
		try {
			return dq_.take().getItem();
		} catch(InterruptedException e) {
			Thread.currentThread().interrupt();
			return null;
		}
	}

	public boolean enqueue(E e) {
		if(dq_.size() >= MAX_QUEUE_SIZE) {
			return false;
		}
		dq_.put(new TimedItem<E>(e, this.delayMillis_));
		return true;
	}
	
	/**
	 * Synchronized so the contains check and put run together with respect to the other
	 * synchronized methods; a duplicate keeps its original due time and the call returns false.
	 */
	public synchronized boolean enqueueIfAbsent(E e) {
		if(dq_.size() >= MAX_QUEUE_SIZE) {
			return false;
		}
		
		TimedItem<E> t = new TimedItem<E>(e, this.delayMillis_);
		
		if(!dq_.contains(t)) {
			dq_.put(t);
			return true;
		}
		
		return false;
	}
	
	/**
	 * An item already queued is removed and re-added with a new timestamp, so its due time
	 * restarts from now; when the queue is full the item is dropped without notice.
	 */
	public synchronized void enqueueLatest(E e) {
		if(dq_.size() >= MAX_QUEUE_SIZE) {
			return;
		}
		TimedItem<E> t = new TimedItem<E>(e, this.delayMillis_);
		boolean contains = dq_.contains(t); 
		if(contains) {
			dq_.remove(t);
		}
		dq_.put(t);
	}
	
	public void remove(E e) {
		// This wrapper exists only to match by item equality; its timestamp plays no part in the
		// removal.
		TimedItem<E> t = new TimedItem<E>(e, this.delayMillis_);
		dq_.remove(t);
	}
	
	public int size() {
		return dq_.size();
	}
}
