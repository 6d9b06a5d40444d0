/*
 * Round-trips UserBean objects through the UserManager singleton's persistent store. The first
 * test saves a user with saveNewUser, reads it back with getAutoLoginUser and expects nothing
 * after userLogout. The second saves a guest, reads it with loadLocalUser and checks isGuestUser,
 * which matches a user's userName against the stored guest's username, then checks that
 * clearLocalUserInfo empties the store.
 */
package com.melleria.sdk.base.account;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.melleria.sdk.bean.UserBean;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The login user is kept in KV "melleria_user_info" and the guest in "melleria_guest_user_info":
 * a save is read back as a new bean with the same fields, and logout / clear empty the store.
 */
@RunWith(RobolectricTestRunner.class)
public class UserManagerTest {

    @Test
    public void savedUserIsReadBackUntilLogout() {
        UserBean user = new UserBean();
        user.setUserId("10086");
        user.setUserName("player_one");
        user.setUsername("guest_7f3a");
        user.setToken("tok-1");
        user.setIsGuest("0");
        // An arbitrary Object as the abTest value; the save must still succeed with it.
        user.setAbTest(new Object());
        UserManager.getInstance().saveNewUser(user);

        UserBean read = UserManager.getInstance().getAutoLoginUser();
        // assertNotSame shows the read builds a new bean rather than handing back the saved
        // instance.
        assertNotSame(user, read);
        assertEquals("10086", read.getUserId());
        assertEquals("player_one", read.getUserName());
        // userName and username are separate fields, and both must survive the round trip.
        assertEquals("guest_7f3a", read.getUsername());
        assertEquals("tok-1", read.getToken());

        UserManager.getInstance().userLogout();
        // After logout no auto-login user is stored, so the read returns null.
        assertNull(UserManager.getInstance().getAutoLoginUser());
    }

    @Test
    public void storedGuestMakesSameNamedUserAGuest() {
        UserBean guest = new UserBean();
        guest.setUsername("guest_7f3a");
        guest.setUserpwd("pw");
        UserManager.getInstance().saveGuestUser(guest);
        assertEquals("pw", UserManager.getInstance().loadLocalUser().getUserpwd());

        UserBean user = new UserBean();
        // Only userName is set, equal to the stored guest's username; that match alone makes
        // isGuestUser true.
        user.setUserName("guest_7f3a");
        assertTrue(UserManager.getInstance().isGuestUser(user));

        UserManager.getInstance().clearLocalUserInfo();
        // Once the local info is cleared, no guest can be loaded.
        assertNull(UserManager.getInstance().loadLocalUser());
    }
}
