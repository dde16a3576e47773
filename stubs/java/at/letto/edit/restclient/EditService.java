// Stand-in for the outside REST client at.letto.edit.restclient.EditService (not available here): works in-process on EditStore.
package at.letto.edit.restclient;

import at.letto.edit.restclient.edit.*;
import at.letto.edit.restclient.edit.category.RestEditLehrerKlasse;

import java.io.Serializable;

/** Client of the edit server; every sub-client checks the token with jwtSecret and works on the shared EditStore. */
public class EditService implements Serializable {
    public final RestEditConf conf;
    public final RestEditCategory category;
    public final RestEditQuestion question;
    public final RestEditLehrerKlasse lehrerKlasse;
    public final RestEditTests tests;
    public final RestEditTestStudent testStudent;
    public final RestEditBeurteilung beurteilung;

    public EditService(String jwtSecret) {
        conf = new RestEditConf(jwtSecret);
        category = new RestEditCategory(jwtSecret);
        question = new RestEditQuestion(jwtSecret);
        lehrerKlasse = new RestEditLehrerKlasse(jwtSecret);
        tests = new RestEditTests(jwtSecret);
        testStudent = new RestEditTestStudent(jwtSecret);
        beurteilung = new RestEditBeurteilung(jwtSecret);
    }
}
