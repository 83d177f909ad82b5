package samlsso.servlet;

import java.util.Hashtable;

import javax.naming.Context;
import javax.naming.directory.DirContext;
import javax.naming.directory.InitialDirContext;
import javax.security.auth.login.LoginException;

/**
 * Passes the user authentication to the LDAP server
 */

public class ADAuth {
	private Hashtable env = null;

	DirContext ctx = null;

	boolean bLogin = false;

	// config items:
	String SERVER = System.getProperty("ad.server", "10.102.14.120");
	String PORT = System.getProperty("ad.port", "389");	
	
	String USER_RDN = "cn=users";
	String BASE_DN = "DC=UAASTEST,DC=corp,DC=example";
	String USER_PASSWORD = "";	

	/**
	 * Passes the user authentication to the LDAP server
	 * @param strId
	 * @param strPassword
	 */
	public ADAuth(String strId, String strPassword) {
		//store the user id and password 
		this.env = new Hashtable();
		this.env.put(Context.INITIAL_CONTEXT_FACTORY, "com.sun.jndi.ldap.LdapCtxFactory");
		this.env.put(Context.PROVIDER_URL, "ldap://" + this.SERVER + ":" + this.PORT);
		this.env.put(Context.SECURITY_AUTHENTICATION, "Simple");
		// The principal is a DN built from the id. For example, id "jdoe" gives
		// "cn=jdoe,cn=users,DC=UAASTEST,DC=corp,DC=example".
		this.env.put(Context.SECURITY_PRINCIPAL, "cn="+strId+","+ USER_RDN + ","	+ BASE_DN);
		this.env.put(Context.SECURITY_CREDENTIALS, strPassword);
	}
	
	public ADAuth() {
		// Used by main when not exactly two arguments are given.
		this("wls","<ad-password>");
	}


	/**
	 * Authentication interface
	 * 
	 * @return true if the login succeeded
	 * @throws LoginException
	 */
	public boolean checkAuth() throws LoginException {
		// The bind happens when the InitialDirContext is created, and the attribute read confirms
		// it. Any failure is rethrown as LoginException, so a normal return only ever yields true.
		try {
			// login to ActiveDirectory server
			ctx = new InitialDirContext(env);

			// get attributes from ActiveDirectory
			ctx.getAttributes(BASE_DN);

			// if get the info successfully, login successfully
			this.bLogin = true;
		} catch (Exception ne) {
			// if exception, get wrong
			this.bLogin = false;
			throw new LoginException(ne.toString());
		} finally {
			// Errors while closing are ignored, including when no context was created, so they
			// never replace the login result or exception.
			try {
				// close the connection to the ActiveDirectory server
				this.ctx.close();
			} catch (Exception e) {
			}
		}
		return this.bLogin;
	}

	/**
	 * Do authentication for ActiveDirectory
	 * 
	 * @param args
	 */
	public static void main(String[] args) {
		ADAuth t = null;
		
		//get parameter from args
		if( 2 == args.length ){			
			//get A Instance.
			t = new ADAuth(args[0],args[1]);			
			System.out.println("ID: " + args[0]);
			System.out.println("PW: " + args[1]);
		}else{
			//no id and password given, use default value instead
			t = new ADAuth();
			System.out.println("ID: Administrator");
			System.out.println("PW: xxxxx");			
		}
			
		System.out.println("------------------");

		//do authenticate and print result
		try {
			System.out.println("Return Value => " + t.checkAuth());
		} catch (LoginException e) {			
			e.printStackTrace();
		}

	}
}
