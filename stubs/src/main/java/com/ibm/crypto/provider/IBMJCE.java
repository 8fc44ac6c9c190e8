/*
 * Stand-in for the IBM JDK's own JCE provider, com.ibm.crypto.provider.IBMJCE, which only the IBM JDK
 * ships. It offers the RSA key factory and hands that work on to the running JDK's provider.
 */
package com.ibm.crypto.provider;

import java.security.NoSuchAlgorithmException;
import java.security.Provider;
import java.security.Security;

public final class IBMJCE extends Provider {

	private static final long serialVersionUID = 1L;

	public IBMJCE() {
		// Only RSA KeyFactory; real IBMJCE offers many more.
		super("IBMJCE", "1.0", "Stand-in: RSA key factory handed on to the JDK's provider");
		Service delegate = Security.getProvider("SunRsaSign").getService("KeyFactory", "RSA");
		putService(new Service(this, "KeyFactory", "RSA", delegate.getClassName(), null, null) {
			@Override
			public Object newInstance(Object constructorParameter) throws NoSuchAlgorithmException {
				return delegate.newInstance(constructorParameter);
			}
		});
	}
}
