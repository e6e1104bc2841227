package com.elravo.fzmobile.rpc;

import android.content.Context;

import com.elravo.fzmobile.exceptions.RpcException;
import com.elravo.fzmobile.helpers.IoHelper;
import com.elravo.fzmobile.http.HttpManager;
import com.elravo.fzmobile.http.HttpRequestParam;
import com.elravo.fzmobile.http.HttpResponseData;
import com.elravo.fzmobile.http.HttpResultType;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.URI;
import java.util.ArrayList;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Sends RPC requests to the host's RPC page with the session cookies. A request that the server
 * has not taken stays in a file and goes out again with the next loadAndSendRCPs.
 */
public class RpcRequestRunner {
	private static final String RPC_PATH = "/rpc";
	private static final String PENDING_FILE = "FzPendingRpcs";
	private static final RpcRequestRunner instance = new RpcRequestRunner();

	private final Logger logger = Logger.getLogger(getClass().getName());

	public static RpcRequestRunner getInstance() {
		return instance;
	}

	/**
	 * The request is kept before it is sent and dropped once the server answered OK.
	 */
	public synchronized void runRequestWithDeliveryGuarantee(RpcRequest request, URI host, Context context)
			throws RpcException {
		ArrayList<RpcRequest> pending = loadPending(context);
		pending.add(request);
		IoHelper.saveObject(context, PENDING_FILE, pending);
		send(request, host);
		pending.remove(request);
		IoHelper.saveObject(context, PENDING_FILE, pending);
	}

	/**
	 * Sends the kept requests in order; the first that fails stays with those after it.
	 */
	public synchronized void loadAndSendRCPs(URI host, Context context) {
		ArrayList<RpcRequest> pending = loadPending(context);
		try {
			while (!pending.isEmpty()) {
				send(pending.get(0), host);
				pending.remove(0);
			}
		} catch (RpcException e) {
			logger.log(Level.WARNING, "Kept RPC requests not sent", e);
		} finally {
			IoHelper.saveObject(context, PENDING_FILE, pending);
		}
	}

	private void send(RpcRequest request, URI host) throws RpcException {
		List<HttpRequestParam> params = new ArrayList<HttpRequestParam>();
		params.add(new HttpRequestParam("method", request.getMethod()));
		params.addAll(request.getParams());
		try {
			HttpResponseData response = HttpManager.getInstance().executeHttpGet(host.resolve(RPC_PATH).toString(), params);
			if (response.result != HttpResultType.OK) {
				throw new RpcException("RPC " + request.getMethod() + " answered " + response.returnCode);
			}
		} catch (IOException e) {
			throw new RpcException("RPC " + request.getMethod() + " not delivered: " + e);
		}
	}

	@SuppressWarnings("unchecked")
	private ArrayList<RpcRequest> loadPending(Context context) {
		try {
			return (ArrayList<RpcRequest>) IoHelper.loadObject(context, PENDING_FILE);
		} catch (FileNotFoundException e) {
			return new ArrayList<RpcRequest>();
		} catch (Exception e) {
			logger.log(Level.WARNING, "Kept RPC requests could not be read", e);
			return new ArrayList<RpcRequest>();
		}
	}
}
