/*
 * Checks how ServicesModel builds the GET address from service, method, names, values and extra
 * parameters, and how it splits a POST into an address and a list of name/value pairs.
 */
package com.jallania.reader.webservice;

import static org.junit.Assert.*;

import org.apache.http.NameValuePair;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class ServicesModelTest {
	// the service's base address, whatever it is set to: an empty service and method give base + "//"
	private final String base = new ServicesModel().getPostAddress().replaceAll("//$", "");

	@Test
	public void getAddressEncodesValuesOnlyAndAppendsExtraParameters() throws Exception {
		ServicesModel model = new ServicesModel("users", "login", new String[] {"user", "pass"},
				new String[] {"ann b@x.org", "é/&;=!"}, new String[] {"minimum"});
		// Only the values are percent-encoded: space becomes %20, "@" %40, "é" %C3%A9, "/" %2F,
		// "&" %26, ";" %3B and "=" %3D, while "!" and the names stay as given. getAddress(false)
		// leaves the values raw. With no names, the address is "books/get/;minimum".
		assertEquals(base + "users/login/user=ann%20b%40x.org;pass=%C3%A9%2F%26%3B%3D!;minimum", model.getAddress(true));
		assertEquals(base + "users/login/user=ann b@x.org;pass=é/&;=!;minimum", model.getAddress(false));
		assertEquals(base + "books/get/;minimum", new ServicesModel("books", "get", new String[0], new String[0], new String[] {"minimum"}).getAddress(true));
	}

	@Test
	public void postAddressCarriesExtraParametersAndBodyTheNamedValues() {
		ServicesModel model = new ServicesModel("analytics", "records", new String[] {"data", "deviceId"},
				new String[] {"{\"data\":[]}", "d 1"}, new String[] {"x", "y"});
		// The POST address carries only the extras, each followed by ";". The named values go to
		// getPostValues in their order and are not encoded.
		assertEquals(base + "analytics/records/x;y;", model.getPostAddress());
		List<NameValuePair> values = model.getPostValues();
		assertEquals(2, values.size());
		assertEquals("data={\"data\":[]}", values.get(0).getName() + "=" + values.get(0).getValue());
		assertEquals("deviceId=d 1", values.get(1).getName() + "=" + values.get(1).getValue());
	}
}
