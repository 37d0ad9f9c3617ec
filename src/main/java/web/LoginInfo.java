/*
 * Pairs a user name with its password in public fields.
 */
package web;

public class LoginInfo {
	public String name;
	public String password;
	
	public LoginInfo(String name, String password) {
		this.name = name;
		this.password = password;
	}

}
