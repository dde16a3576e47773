package beans.tools;

import lombok.Data;

import org.primefaces.model.TreeNode;

import java.io.Serializable;

/**
 * A clipboard entry: the copied object (category, questions, test questions or a test node), the
 * node it came from, and for questions of another school the server link (ip + ipTrenner + school).
 */
@Data
public class CopyObject implements Serializable {
    private TreeNode from;
    private Object copyObject;
    private CopyType typ;
    private boolean cut;
    private String fremdserver;

    public CopyObject(TreeNode from, Object copyObject, CopyType typ, boolean cut) {
        this.from = from;
        this.copyObject = copyObject;
        this.typ = typ;
        this.cut = cut;
    }
}
