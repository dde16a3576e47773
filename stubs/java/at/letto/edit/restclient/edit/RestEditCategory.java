// Stand-in for the outside REST client of the edit server's category tree (not available here): works on EditStore.
package at.letto.edit.restclient.edit;

import at.letto.data.dto.category.CategoryTreeDto;
import at.letto.data.dto.category.kompetenzen.CategoryKompetenzDto;
import at.letto.data.dto.category.kompetenzen.SaveKompetenzenDto;
import at.letto.data.dto.category.kompetenzen.SaveSingleKompetenzenDto;
import at.letto.data.dto.category.rechte.RechteCategoryDto;
import at.letto.edit.restclient.EditStore;
import at.letto.math.csv.CsvDto;
import at.letto.tools.JSON;
import at.letto.tools.rest.DtoAndMsg;
import lombok.AllArgsConstructor;

import java.io.Serializable;
import java.util.*;
import java.util.stream.Collectors;

/** The category tree: load with the user's rights and question counts, insert, rename, move, delete, rights, competences, curves. */
@AllArgsConstructor
public class RestEditCategory implements Serializable {
    private final String secret;

    /** Copy of category c for user u: parents set, rights flags and counts filled, private categories of others left out. */
    static CategoryTreeDto view(EditStore s, EditStore.User u, CategoryTreeDto c, CategoryTreeDto parent) {
        CategoryTreeDto v = EditStore.copy(c);
        v.setParent(parent);
        RechteCategoryDto r = s.rights(u, c);
        v.setInsert(r.isInsert());
        v.setChange(r.isChange());
        v.setDelete(r.isDelete());
        v.setQuestionsInCategory(s.questionsIn(c.getId()).size());
        v.getCategories().clear();
        for (CategoryTreeDto k : c.getCategories())
            if (!k.isPrivateCategory() || s.rights(u, k).isChange()) v.getCategories().add(view(s, u, k, v));
        v.setSumQuestions((int) v.getQuestionsInCategory() + v.getCategories().stream().mapToInt(CategoryTreeDto::getSumQuestions).sum());
        return v;
    }

    public DtoAndMsg<CategoryTreeDto> loadTree(String token) {
        return EditStore.run(token, secret, (u, s) -> { s.teacherOnly(u); return view(s, u, s.tree, null); });
    }

    public DtoAndMsg<CategoryTreeDto> loadTreeFromCat(int idCat, String token) {
        return EditStore.run(token, secret, (u, s) -> view(s, u, s.cat(idCat), null));
    }

    /** Names of the first-level categories. */
    public DtoAndMsg<List<String>> loadMainCategs(String token) {
        return EditStore.run(token, secret, (u, s) -> s.tree.getCategories().stream().map(CategoryTreeDto::getName).collect(Collectors.toList()));
    }

    public DtoAndMsg<String> renameCategory(int idCat, String name, String token) {
        return EditStore.run(token, secret, (u, s) -> {
            CategoryTreeDto c = s.cat(idCat);
            s.right(u, c, RechteCategoryDto::isChange);
            c.setName(name);
            return name;
        });
    }

    /** Deletes a category; one with subcategories or questions only with force (else "err.msg.cat.notEmpty"), questions included. */
    public DtoAndMsg<Boolean> deleteCategory(int idCat, boolean force, String token) {
        return EditStore.run(token, secret, (u, s) -> {
            CategoryTreeDto c = s.cat(idCat), p = s.parentOf(c);
            s.right(u, c, RechteCategoryDto::isDelete);
            if (p == null) throw EditStore.err("err.msg.noRight");
            Set<Integer> ids = s.cats(c).map(CategoryTreeDto::getId).collect(Collectors.toSet());
            if (!force && (c.getCategories().size() > 0 || !s.questionsIn(idCat).isEmpty())) throw EditStore.err("err.msg.cat.notEmpty");
            s.questions.removeIf(q -> ids.contains(q.getIdCategory()));
            s.rechte.removeIf(r -> ids.contains(r.getIdCategory()));
            p.getCategories().remove(c);
            return true;
        });
    }

    /** Moves category idCat under idTarget at position pos (-1: at the end). */
    public DtoAndMsg<Boolean> moveCateg(int idCat, int idTarget, int pos, String token) {
        return EditStore.run(token, secret, (u, s) -> {
            CategoryTreeDto c = s.cat(idCat), t = s.cat(idTarget), p = s.parentOf(c);
            s.right(u, c, RechteCategoryDto::isChange);
            s.right(u, t, RechteCategoryDto::isInsert);
            if (p == null || s.cats(c).anyMatch(x -> x == t)) throw EditStore.err("err.msg.cat.move");
            p.getCategories().remove(c);
            t.getCategories().add(pos < 0 || pos > t.getCategories().size() ? t.getCategories().size() : pos, c);
            return true;
        });
    }

    /** New category under idParent at pos; global categories (admin only) need no insert right. */
    public DtoAndMsg<CategoryTreeDto> insertCategory(int idParent, String name, int pos, boolean global, boolean priv, String link, String token) {
        return EditStore.run(token, secret, (u, s) -> {
            CategoryTreeDto p = s.cat(idParent);
            boolean userCat = name.equals(u.getName()) && s.parentOf(p) == s.tree;
            if (global ? !s.admin(u) : !userCat && !s.rights(u, p).isInsert()) throw EditStore.err("err.msg.noRight");
            CategoryTreeDto c = new CategoryTreeDto();
            c.setId(s.newId());
            c.setName(name);
            c.setPrivateCategory(priv);
            c.setCategoryLink(link);
            p.getCategories().add(pos < 0 || pos > p.getCategories().size() ? p.getCategories().size() : pos, c);
            if (userCat) s.rechte.add(new RechteCategoryDto(s.newId(), u.getId(), c.getId(), true, true, true, u.getName()));
            return view(s, u, c, null);
        });
    }

    /** Replaces the rights entries of the category by the given ones. */
    public DtoAndMsg<Boolean> changeRechteForCategory(int idCat, List<RechteCategoryDto> rechte, String token) {
        return EditStore.run(token, secret, (u, s) -> {
            CategoryTreeDto c = s.cat(idCat);
            s.right(u, c, RechteCategoryDto::isInsert);
            s.rechte.removeIf(r -> r.getIdCategory() == idCat);
            rechte.forEach(r -> {
                RechteCategoryDto x = EditStore.copy(r);
                x.setIdCategory(idCat);
                x.setId(s.newId());
                s.rechte.add(x);
            });
            return true;
        });
    }

    public DtoAndMsg<Boolean> setPrivate(int idCat, boolean priv, String token) {
        return EditStore.run(token, secret, (u, s) -> {
            CategoryTreeDto c = s.cat(idCat);
            s.right(u, c, RechteCategoryDto::isChange);
            c.setPrivateCategory(priv);
            return priv;
        });
    }

    /** Nothing is cached in memory; answers with the number of categories after checking the token. */
    public DtoAndMsg<Long> clearCaches(String token) {
        return EditStore.run(token, secret, (u, s) -> s.cats(s.tree).count());
    }

    public DtoAndMsg<List<CategoryKompetenzDto>> loadKompetenzenForCategory(int idCategory, String token) {
        return EditStore.run(token, secret, (u, s) -> EditStore.copy(s.kompetenzen.getOrDefault(idCategory, new ArrayList<>())));
    }

    /** Sets the category's single competence (level), or adds the topic to its list. */
    public DtoAndMsg<Boolean> saveSingleKompetenzenForCategory(SaveSingleKompetenzenDto dto, String token) {
        return EditStore.run(token, secret, (u, s) -> {
            CategoryTreeDto c = s.cat(dto.getIdCategory());
            s.right(u, c, RechteCategoryDto::isChange);
            List<CategoryKompetenzDto> l = s.kompetenzen.computeIfAbsent(c.getId(), k -> new ArrayList<>());
            if (dto.isDeleteExisting()) l.clear();
            if (dto.getIdThema() > 0 && l.stream().noneMatch(k -> k.getIdThema() == dto.getIdThema()))
                l.add(new CategoryKompetenzDto(c.getId(), dto.getIdThema(), ""));
            c.setIdKompetenz(dto.getIdThema() > 0 ? dto.getIdThema() : null);
            c.setLevel(dto.getLevel());
            return true;
        });
    }

    public DtoAndMsg<Boolean> saveKompetenzenForCategory(SaveKompetenzenDto dto, String token) {
        return EditStore.run(token, secret, (u, s) -> {
            s.right(u, s.cat(dto.getIdCategory()), RechteCategoryDto::isChange);
            s.kompetenzen.put(dto.getIdCategory(), EditStore.copy(dto.getKompetenzen()));
            return true;
        });
    }

    /** Characteristic curves by category name; each value is the JSON of a CsvDto. */
    public DtoAndMsg<Map<String, List<String>>> loadKennlinien(String token) {
        return EditStore.run(token, secret, (u, s) -> EditStore.copy(s.kennlinien));
    }

    /** Stores the curve under the category name, replacing one with the same name (bezeichnung). */
    public DtoAndMsg<Boolean> saveKennline(CsvDto csv, String category, String token) {
        return EditStore.run(token, secret, (u, s) -> {
            List<String> l = s.kennlinien.computeIfAbsent(category, k -> new ArrayList<>());
            l.removeIf(j -> Objects.equals(JSON.jsonToObj(j, CsvDto.class).getBezeichnung(), csv.getBezeichnung()));
            l.add(JSON.objToJson(csv));
            return true;
        });
    }
}
