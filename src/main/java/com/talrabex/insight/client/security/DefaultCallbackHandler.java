/*
 * Supplies a fixed username and password to a login that asks through callbacks: each NameCallback
 * gets the username and each PasswordCallback gets a new char array holding the password.
 */
package com.talrabex.insight.client.security;

import javax.security.auth.callback.Callback;
import javax.security.auth.callback.CallbackHandler;
import javax.security.auth.callback.NameCallback;
import javax.security.auth.callback.PasswordCallback;
import javax.security.auth.callback.UnsupportedCallbackException;

/** Answers the login's name and password callbacks with a fixed username and password. */
public class DefaultCallbackHandler implements CallbackHandler
{
	private String username;
	private String password;

	public DefaultCallbackHandler(String username, String password)
	{
		this.username = username;
		// A null password is allowed and is passed on as a null password, not as an empty array.
		this.password = password;
	}

	public void handle(Callback[] callbacks) throws UnsupportedCallbackException
	{
		for (int i = 0; i < callbacks.length; i++)
		{
			if (callbacks[i] instanceof NameCallback)
			{
				((NameCallback) callbacks[i]).setName(username);
			}
			else if (callbacks[i] instanceof PasswordCallback)
			{
				((PasswordCallback) callbacks[i]).setPassword(password == null ? null : password.toCharArray());
			}
			else
			{
				// Any other callback kind ends the loop here, so callbacks after it in the array
				// are left unanswered.
				throw new UnsupportedCallbackException(callbacks[i]);
			}
		}
	}
}
