/*
 * A singleton that decodes bitmaps off the UI thread, caches them in an LRU memory cache, and sets
 * them on ImageViews. displayImage tags the view with its url and posts a cache hit at once;
 * otherwise it queues a Runnable. A looper thread receives one message per queued task, takes a
 * task in FIFO or LIFO order, hands it to a fixed pool, then blocks on threadSemaphore until a
 * task frees a permit, so later requests wait in taskQueue. Results go through mHandler, which
 * sets the bitmap only if the view's tag still equals the url.
 */
package com.lannorio.sdk.base.utils;

import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.support.v4.util.LruCache;
import android.widget.ImageView;

import com.lannorio.sdk.base.entity.TargetImageOptions;

import java.util.LinkedList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Semaphore;

@SuppressWarnings("deprecation")
public class ImageLoader {

	public enum Type { FIFO, LIFO }

	private LruCache<String, Bitmap> memoryCache;
	private ExecutorService threadPool;
	@SuppressWarnings("unused")
	private int threadCount = 1;
	private Type type = Type.LIFO;
	private LinkedList<Runnable> taskQueue;
	private Thread loaderThread;
	/**
	 * Starts with no permit. The loader thread releases one once loaderHandler exists, so addTask
	 * can block until the handler is ready.
	 */
	private volatile Semaphore handlerReady = new Semaphore(0);
	private volatile Semaphore threadSemaphore;
	private Handler loaderHandler;
	private Handler mHandler;

	private ImageLoader(int threadCount, Type type){
		init(threadCount, type);
	}

	private Bitmap getBitmapFromCache(String key){
		return memoryCache.get(key);
	}

	private void addBitmapToCache(String key, Bitmap bitmap){
		// Stores only when the key is absent and the bitmap is non-null, so a failed decode caches
		// nothing and an existing entry is kept.
		if(getBitmapFromCache(key) == null){
			if(bitmap != null){
				memoryCache.put(key, bitmap);
			}
		}
	}

	private Bitmap loadBitmap(String path, TargetImageOptions imgOptions){
		return BitmapDecoder.decode(path, imgOptions);
	}

	/**
	 * If the loader thread has not yet created its handler, this waits for the permit released at
	 * 232. Each task sends one message, so each message pulls one task.
	 */
	private synchronized void addTask(Runnable runnable){
		try{
			if(loaderHandler == null){
				handlerReady.acquire();
			}
		} catch(InterruptedException e){}
		taskQueue.add(runnable);
		loaderHandler.sendEmptyMessage(0x110);
	}

	private void init(int threadCount, Type type){
		loaderThread = new Thread(){
			@Override
			public void run(){
				// Looper.prepare must run before a Handler can be created on this thread.
				Looper.prepare();
				loaderHandler = new Handler(){
					@Override
					public void handleMessage(Message msg){
						threadPool.execute(getTask());
						try{
							// Blocks when no permit is left, keeping further tasks in taskQueue,
							// where type decides their order.
							threadSemaphore.acquire();
						} catch(InterruptedException e){}
					}
				};
				handlerReady.release();
				Looper.loop();
			}
		};
		loaderThread.start();
		// Example: a 268435456-byte heap gives a 33554432-byte cache, measured by sizeOf.
		int maxMemory = (int)Runtime.getRuntime().maxMemory();
		int cacheSize = maxMemory / 8;
		memoryCache = new LruCache(cacheSize){
			protected int getBitmapSize(String key, Bitmap value){
				// Example: a 100x100 ARGB_8888 bitmap has 400 row bytes, so it counts as 40000
				// bytes.
				return value.getRowBytes() * value.getHeight();
			}

			@Override
			protected int sizeOf(Object key, Object value){
				return getBitmapSize((String)key, (Bitmap)value);
			}
		};
		threadPool = Executors.newFixedThreadPool(threadCount);
		threadSemaphore = new Semaphore(threadCount);
		taskQueue = new LinkedList<Runnable>();
		// A null type falls back to LIFO.
		this.type = (type == null ? Type.LIFO : type);
	}

	private static ImageLoader instance;

	/**
	 * The arguments matter only on the first call; later calls return the existing instance
	 * unchanged.
	 */
	public static ImageLoader getInstance(int threadCount, Type type){
		if(instance == null){
			synchronized(ImageLoader.class){
				if(instance == null){
					instance = new ImageLoader(threadCount, type);
				}
			}
		}
		return instance;
	}

	/**
	 * Shares the instance monitor with addTask, so queue additions and removals never interleave.
	 */
	private synchronized Runnable getTask(){
		if(type == Type.FIFO){
			return taskQueue.removeFirst();
		} else if(type == Type.LIFO){
			return taskQueue.removeLast();
		}
		return null;
	}

	public void displayImage(final String url, final ImageView imageView, final TargetImageOptions imgOptions){
		imageView.setTag(url);
		
		// mHandler binds to the Looper of the thread that first calls this, so that call must come
		// from a Looper thread, normally the main one.
		if(mHandler == null){
			mHandler = new Handler(){
				public void handleMessage(Message msg){
					ImageLoadResult result = (ImageLoadResult)msg.obj;
					if(result.url.equals(result.imageView.getTag().toString())){
						result.imageView.setImageBitmap(result.bitmap);
					}
				}
			};
		}
		
		Bitmap bitmap = getBitmapFromCache(url);
		if(bitmap != null){
			ImageLoadResult result = new ImageLoadResult();
			result.bitmap = bitmap;
			result.imageView = imageView;
			result.url = url;
			Message msg = Message.obtain();
			msg.obj = result;
			mHandler.sendMessage(msg);
		} else{
			addTask(new Runnable(){
				@Override
				public void run(){
					Bitmap bm = loadBitmap(url, imgOptions);
					addBitmapToCache(url, bm);
					ImageLoadResult result = new ImageLoadResult();
					// Reads back from the cache rather than bm, so a null decode for an uncached
					// url clears the view.
					result.bitmap = getBitmapFromCache(url);
					result.imageView = imageView;
					result.url = url;
					Message msg = Message.obtain();
					msg.obj = result;
					mHandler.sendMessage(msg);
					// Returns the permit taken at 228, letting the loader thread hand over the
					// next task.
					threadSemaphore.release();
				}
			});
		}
	}

	private class ImageLoadResult{
		ImageView imageView;
		Bitmap bitmap;
		String url;
	}

}
