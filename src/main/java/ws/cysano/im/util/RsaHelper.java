/*
 * A lazily created singleton that wraps an RsaEncryptor; encrypt delegates to it. The public key
 * is chosen from two embedded keys by the client build type when the instance is first built.
 */
package ws.cysano.im.util;

import ws.cysano.im.JucoreAdp.Jucore;

public class RsaHelper {
	private static RsaHelper instance;
	private com.crypto.rsa.RsaEncryptor encryptor;

	private RsaHelper() {
		if (encryptor == null) {
			// Build type 1 selects the first key and any other value the second. Once the instance
			// exists, the choice holds for the rest of the process.
			if (Jucore.getInstance().getClientInstance().GetBuildType() == 1) {
				encryptor = new com.crypto.rsa.RsaEncryptor(
						"MIIBCgKCAQEA7g3dtRResHXUjbtgHaHEt25WDPIhBCS/cyXKTMqi+9BRWqx5kw+YgRHgH8CU917d23yECkovhmDoOOMYa403flwp3Wo19F1ayPQAqNdMhoMFh/CT4m90VaXhWKB8Qvmn7hbL69FFPE5KLd+gxB/nBF8KfFOZbSI31A6o7QOY4DpU4I+SFCNWGxXTzu9pl9fiTCMYwXRr6UJV0Sl21sU225robPmzXBK2gUZbT+xXLrOW0SGa11H7kf/izmqHVqCHTaIM/WKLNrAg5DrJLMJa1RHIiPZqlwt5g3ap88BAdy0+UZIr6ZbLUWvhOgtbPLyC3frxhBwe/29AFOMt4bzidQIDAQAB");
			} else {
				encryptor = new com.crypto.rsa.RsaEncryptor(
						"MIIBCgKCAQEAvFdYTgYMo3M5QL81K8bEW+1jpseMXF9aN8lDN7JbdD0Yha2fgUFBH9WISzbVoZkarX2vcjHepGCpBZeIve3SU6L9EQmKbinm+IS9Xf9XlHjUirG0GvOTo5YSUizPTVsLPVkURzkcmxVWy7LF0hRy/MN2HZq8DKblgex1+rKkNQSY1IF0W4Y948XNYG9RZoo15BMkcPfdyKCa0YlDqjaozM3M/ayk1eo036WjSKG6nrLAHwMnxvLuHF7iHOUoqND6DnUI6aZ1/cPLB3yQlITvgvIeVGhYEHC3ewCvw+REkONdkamE8w/zZygBQC7mMBBpjByx9dSEEU2YiphnF0EMBwIDAQAB");
			}
		}
	}

	public static RsaHelper getInstance() {
		// The first call builds the instance, so the client instance that supplies the build type
		// must already be available by then.
		if (instance == null) {
			instance = new RsaHelper();
		}
		return instance;
	}

	public String encrypt(String str) {
		return encryptor.encrypt(str);
	}

}
