package com.evvavan;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import com.evvavan.activities.EvvavanActivity;
import com.evvavan.data.User;

import org.junit.Test;

public class StartTest extends AppTestBase {

	@Test
	public void firstLaunchCreatesTheUserAndOpensTheHomeScreen() {
		EvvavanActivity home = startApp();
		assertNotNull(home);
		User user = su().GetDataHelper().GetUserDBHelper().GetUsers().get(0);
		assertEquals(36, user.getUserGUID().length());
	}
}
