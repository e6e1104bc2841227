// Stand-in for the Facebook Android SDK's AsyncFacebookRunner: runs Facebook.request on a background
// thread and hands the answer or the error to a RequestListener.
package com.facebook.android;

import android.os.Bundle;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.MalformedURLException;

public class AsyncFacebookRunner {
	public interface RequestListener {
		void onComplete(String response, Object state);
		void onIOException(IOException e, Object state);
		void onFileNotFoundException(FileNotFoundException e, Object state);
		void onMalformedURLException(MalformedURLException e, Object state);
		void onFacebookError(FacebookError e, Object state);
	}

	private final Facebook fb;

	public AsyncFacebookRunner(Facebook fb) {
		this.fb = fb;
	}

	public void request(final String graphPath, final Bundle parameters, final String httpMethod,
			final RequestListener listener, final Object state) {
		new Thread() {
			@Override
			public void run() {
				String response;
				try {
					response = fb.request(graphPath, parameters, httpMethod);
				} catch (FacebookError e) {
					// Unlike the Facebook SDK's runner, which catches only the three I/O
					// exceptions, this stub also catches FacebookError and reports it through
					// onFacebookError.
					listener.onFacebookError(e, state);
					return;
				} catch (FileNotFoundException e) {
					listener.onFileNotFoundException(e, state);
					return;
				} catch (MalformedURLException e) {
					listener.onMalformedURLException(e, state);
					return;
				} catch (IOException e) {
					listener.onIOException(e, state);
					return;
				}
				listener.onComplete(response, state);
			}
		}.start();
	}
}
