// Stand-in for the vendor's A90 SDK client callback that reports whether the SDK service started.
package com.melmerio.appsdk.client;

public interface ISdkStatue {
	void sdkInitFailed();

	void sdkInitSuccessed();
}
