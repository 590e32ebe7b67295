package com.altero.pugpig.util;

/**
 * An error named by a domain and a code, with optional details, after NSError: for example
 * domain "HTTP" with the status code of a failed response.
 */
public class DomainError extends Exception
{
	private static final long serialVersionUID = 1L;

	private final String domain;
	private final int code;
	private final Dictionary userInfo;

	public DomainError(String domain, int code)
	{
		this(domain, code, null);
	}

	public DomainError(String domain, int code, Dictionary userInfo)
	{
		super(domain + " error " + code);
		this.domain = domain;
		this.code = code;
		this.userInfo = userInfo;
	}

	public String domain()
	{
		return domain;
	}

	public int code()
	{
		return code;
	}

	public Dictionary userInfo()
	{
		return userInfo;
	}
}
