/*
 * Checks GroupDao's lookups by the server's group id and by the local row id, its update, and what
 * it returns for a group it does not hold. On getGroup, true looks the key up as the server group
 * id and false as the local id given as text.
 */
package com.torrevex.cashewnut.data;

import static org.junit.Assert.assertEquals;

import android.app.Application;

import com.torrevex.cashewnut.data.db.DatabaseHelper;
import com.torrevex.cashewnut.data.store.GroupDao;
import com.torrevex.cashewnut.model.GroupInfo;

import org.json.JSONArray;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class GroupDaoTest {

	@Before
	public void freshDatabase() {
		ReflectionHelpers.setStaticField(DatabaseHelper.class, "shared", null);
		// The DAO singleton is dropped along with the helper, so it is built again on the new
		// database.
		ReflectionHelpers.setStaticField(GroupDao.class, "instance", null);
	}

	@Test
	public void aGroupIsFoundByServerIdAndByLocalId() throws Exception {
		GroupDao dao = GroupDao.getInstance();
		GroupInfo g = new GroupInfo();
		g.groupId = "grp_1";
		g.name = "Friends";
		g.members = new JSONArray("[\"ann\",\"bob\"]");
		// insertGroup returns the local row id as a long. It is cast to int and passed as text for
		// the lookups by local id.
		int id = (int) dao.insertGroup(g);

		assertEquals("Friends", dao.getGroup("grp_1", true).name);
		assertEquals("grp_1", dao.getGroup("" + id, false).groupId);
		// The two members given as a JSON array come back as an array of length 2.
		assertEquals(2, dao.getGroup("" + id, false).members.length());
		GroupInfo missing = dao.getGroup("grp_2", true);
		// A missing group is not null: it comes back with id -1 and an empty name.
		assertEquals(-1, (int) missing.id);
		assertEquals("", missing.name);

		GroupInfo stored = dao.getGroup("grp_1", true);
		stored.name = "Family";
		dao.updateGroup(stored, true);
		assertEquals("Family", dao.getGroup("" + id, false).name);

		// as DeleteConversationListener removes a group
		dao.database.delete("groups", "server_group_id = ?", new String[] {"grp_1"});
		// After the row is deleted, the lookup by server id returns the missing-group form again.
		assertEquals(-1, (int) dao.getGroup("grp_1", true).id);
	}
}
