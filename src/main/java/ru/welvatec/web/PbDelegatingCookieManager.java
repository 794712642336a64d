/*
 * Routes every cookie lookup and store to a handler held for the calling thread. One process-wide
 * cookie handler can then keep a separate cookie store per thread. Callers set the delegate before
 * their requests and clear it afterwards. A thread that does not clear it keeps the handler for
 * any later requests it makes.
 */
package ru.welvatec.web;

import java.io.IOException;
import java.net.CookieHandler;
import java.net.URI;
import java.util.Collections;
import java.util.List;
import java.util.Map;

/**
 * Обработчик cookie, который передает работу делегату текущего потока. Без делегата cookie не
 * отправляются и не сохраняются.
 */
public class PbDelegatingCookieManager extends CookieHandler {

	/**
	 * Each thread sees only the handler it put here, so downloads on different threads never share
	 * cookies.
	 */
	private final ThreadLocal<CookieHandler> delegate = new ThreadLocal<>();

	public void putDelegate(CookieHandler handler) {
		delegate.set(handler);
	}

	public void clearDelegate() {
		delegate.remove();
	}

	@Override
	public Map<String, List<String>> get(URI uri, Map<String, List<String>> requestHeaders) throws IOException {
		CookieHandler handler = delegate.get();
		return handler != null ? handler.get(uri, requestHeaders) : Collections.emptyMap();
	}

	@Override
	public void put(URI uri, Map<String, List<String>> responseHeaders) throws IOException {
		CookieHandler handler = delegate.get();
		if (handler != null)
			handler.put(uri, responseHeaders);
	}
}
