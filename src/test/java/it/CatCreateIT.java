/*
 * Browser tests of the category tree through CatUi, signed in as a teacher, as the teacher l-beisp
 * or as the admin. Categories are created, renamed and deleted through the category dialog and
 * menus. Visibility is then checked by reading the tree as another user.
 */
package it;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.*;

/** C2: create (own, user, global), rename, delete (asks when not empty), make private. */
class CatCreateIT {

    @Test
    void createRenameDelete() throws Exception {
        CatUi u = CatUi.teacher();
        try (Site s = u.s) {
            u.node("Mathematik");
            String name = u.newCategory("Neu");
            assertTrue(u.tree().contains(name) && u.header().startsWith(name));
            s.type("catDlgForm:categName", name + "x");
            s.click("catDlgForm:renCat");
            assertTrue(u.tree().contains(name + "x"));
            // Adding a question makes the category non-empty, so the delete below must ask first
            // instead of deleting.
            u.menu("questionMenu", "Neu: MoodleEssay");
            u.menu("catMenu", "Kategorie löschen");
            assertTrue(u.tree().contains(name + "x"), "not empty: asks first");
            // delForce confirms the delete despite the content.
            s.click("delCatForm:delForce");
            assertFalse(u.tree().contains(name + "x"));
        }
    }

    @Test
    void privateCategoryHiddenFromOthers() throws Exception {
        CatUi u = CatUi.teacher();
        u.node("Mathematik");
        String name = u.newCategory("Priv");
        u.menu("catMenu", "Privat ein/aus");
        // The teacher's Site is closed by hand here, since this test opens it outside
        // try-with-resources.
        u.s.close();
        try (Site o = new Site()) {
            o.login("l-beisp", "lehrer2");
            CatUi b = new CatUi(o);
            assertTrue(b.tree().contains("Mathematik"));
            assertFalse(b.tree().contains(name));
        }
    }

    @Test
    void userAndGlobalCategory() throws Exception {
        try (Site o = new Site()) {
            o.login("l-beisp", "lehrer2");
            CatUi b = new CatUi(o);
            b.node("Elektrotechnik");
            b.menu("catMenu", "Benutzerkategorie anlegen");
            // A user category is headed with the teacher's user name.
            assertTrue(b.header().startsWith("l-beisp"), b.header() + b.growl());
            b.menu("catMenu", "Kategorie löschen");
            assertFalse(b.tree().contains("l-beisp"));
        }
        try (Site a = new Site()) {
            a.login("l-muster (Admin)", "admin1");
            CatUi b = new CatUi(a);
            b.node("Mathematik");
            // nanoTime modulo 100000 gives a suffix of up to five digits, so repeated runs rarely
            // reuse a name.
            String name = "Global" + System.nanoTime() % 100000;
            a.type("catDlgForm:categName", name);
            a.click("catDlgForm:insGlobal");
            assertTrue(b.header().startsWith(name), b.growl());
            b.menu("catMenu", "Kategorie löschen");
            assertFalse(b.tree().contains(name));
        }
    }
}
