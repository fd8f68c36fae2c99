/*
 * 创建 HttpClient 4 客户端：按给定的连接超时与读取超时（毫秒）配置请求，供影像系统的 HTTP 调用使用。
 */
package kd.bos.imageplatform.util;

import org.apache.http.client.config.RequestConfig;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClients;

public class HttpClientUtils {

	private HttpClientUtils() {
	}

	/**
	 * @param connectTimeout 连接超时（毫秒），也用作从连接池取连接的超时
	 * @param readTimeout 读取超时（毫秒）
	 */
	public static CloseableHttpClient createHttpClient(int connectTimeout, int readTimeout) {
		// connectTimeout bounds both the TCP connect and the wait for a pooled connection. For
		// example, 5000 and 30000 allow 5 s to connect or lease a connection and 30 s of silence
		// while reading.
		RequestConfig config = RequestConfig.custom()
				.setConnectTimeout(connectTimeout)
				.setConnectionRequestTimeout(connectTimeout)
				.setSocketTimeout(readTimeout)
				.build();
		// The caller owns the returned client and must close it to release its connections.
		return HttpClients.custom().setDefaultRequestConfig(config).build();
	}
}
