package com.jallania.reader.view.ebook.bookviewer;

import java.util.HashMap;
import java.util.Map;

import org.readium.sdk.android.Container;

/**
 * The opened containers, by native pointer. An intent can only carry the pointer
 * ("container_id"), so the opener puts the container here and WebViewActivity gets it back.
 */
public class ContainerHolder {

	private static final ContainerHolder INSTANCE = new ContainerHolder();

	private final Map<Long, Container> containers = new HashMap<Long, Container>();

	private ContainerHolder() {
	}

	public static ContainerHolder getInstance() {
		return INSTANCE;
	}

	public synchronized void put(long nativePtr, Container container) {
		containers.put(nativePtr, container);
	}

	/**
	 * @return the container put under this pointer, or null when there is none
	 */
	public synchronized Container get(long nativePtr) {
		return containers.get(nativePtr);
	}
}
