/*
 * Holds rows of two text fields plus a check flag and turns the filled ones into answers of a
 * matching, multiple-choice or single-choice subquestion, then sets answer fractions.
 * defineInputMC creates twenty blank rows, and addInputsMCtoSQ moves filled rows into the
 * subquestion and clears them. autoFraction then splits 100 percent among the selected
 * multiple-choice answers. Both changeCheckBox variants keep only one choice in single-choice
 * mode.
 */
package beans;

import at.letto.data.dto.question.AnswerDTO;
import at.letto.data.dto.question.SubQuestionDTO;
import at.letto.tools.enums.SQMODE;
import at.letto.tools.enums.Schwierigkeit;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

import java.util.List;
import java.util.Vector;

@Data
@NoArgsConstructor
public class Matching_MC_Input {


    /**
     * Non-static inner class, so a row can clear the check flag of every row in the enclosing
     * list.
     */
    @Getter @Setter @AllArgsConstructor @NoArgsConstructor
    public class InputMC {

        private boolean check = false;
        private String feld1 = "";
        private String feld2 = "";

        /**
         * In single-choice mode marks only this row and sets every existing answer to -100; other
         * modes are left untouched.
         */
        public void changeCheckBox(SubQuestionDTO sq) {
            if (sq!=null && sq.getMode() == SQMODE.SINGLECHOICE) {
                inputsMC.forEach(mc->mc.check=false);
                sq.getAnswers().forEach(a -> a.setFraction(-100.));
                this.check=true;
            }
        }



    }

    private List<InputMC> inputsMC = new Vector<>();

    /**
     * Rows start empty, so this adds no answers; for matching questions it still trims the
     * existing ones.
     */
    public Matching_MC_Input(SubQuestionDTO sq) {
        addInputsMCtoSQ(sq);
    }

    /**
     * Pending rows are flushed into the parent subquestion first so new answers join the
     * recalculation; single choice sets all answers to -100 and the clicked one to 100.
     */
    public void changeCheckBox(AnswerDTO a){
        SubQuestionDTO sq = a.getParent();
        addInputsMCtoSQ(sq);
        if (sq!=null && sq.getMode() == SQMODE.SINGLECHOICE) {
            inputsMC.forEach(mc->mc.check=false);
            sq.getAnswers().forEach(a1 -> a1.setFraction(-100.));
            a.setFraction(100.);
        } else {
            autoFraction(sq);
        }
    }

    public void defineInputMC() {
        inputsMC.clear();
        for(int i=0;i<20;i++) inputsMC.add(new InputMC());
    }

    public void autoFraction(SubQuestionDTO sq) {
        if (sq==null) return;
        // Only multiple choice is recalculated; single choice keeps the values set by
        // changeCheckBox.
        if (sq.getMode()!=SQMODE.MULTICHOICE && sq.getMode() !=SQMODE.SINGLECHOICE) return;
        if (sq.getMode()==SQMODE.SINGLECHOICE) return;
        int CountSelected=0;

        // Zählt die gecheckten mc
        for (AnswerDTO a : sq.getAnswers()) {
            // An answer counts as selected when its fraction is positive.
            double Proz = a.getFraction();
            if (Proz>0) CountSelected++;
        }

        // Ermittle den Prozentwert
        Integer Prozent = (CountSelected!=0) ? 100/CountSelected : 0;

        // Errechne und ändere die Prozente
        for (AnswerDTO a : sq.getAnswers()) {
            double Proz = a.getFraction();
            if (Proz>0) {
                a.setFraction(Prozent);
            } else a.setFraction(-100.);


            // bei HundertProz: jede gecheckte Antwort wird auf 100 % gesetzt
            if (sq.getSchwierigkeit()!=null && sq.getSchwierigkeit()==Schwierigkeit.HundertProz && Proz > 0) {
                // HundertProz gives each selected answer 100 and skips the later correction.
                a.setFraction(100.);
            }

            // bei Mild: nicht gecheckte Antworten werden auf den negativen Prozentwert gesetzt
            if (sq.getSchwierigkeit()!=null && sq.getSchwierigkeit()==Schwierigkeit.Mild && Proz <= 0 && CountSelected>0) {
                // Mild gives unselected answers the negative share, e.g. -33 with three selected,
                // instead of -100.
                a.setFraction(-Prozent);
            }
        }

        // Korrigiere Prozente wenn nicht genau 100 rauskommen
        if (Prozent*CountSelected!=100 && sq.getSchwierigkeit()!=Schwierigkeit.HundertProz) {
            // Integer division leaves a remainder: three selected answers get 33 each, Korr is 1,
            // and the first selected answer becomes 34; six get 16 each and the first four become
            // 17. With nothing selected no answer is positive and nothing changes.
            Integer Korr = 100-Prozent*CountSelected;

            for (AnswerDTO a : sq.getAnswers()) {
                double Proz = a.getFraction();
                if (Proz>0) {
                    a.setFraction(a.getFraction()+1);
                    Korr--;
                    if (Korr <= 0) return;
                }
            }
        }
    }

    public void addInputsMCtoSQ(SubQuestionDTO sq) {
        if (sq==null) return;
        // Rows with text in either field become answers: matching uses the fields as text and
        // matching answer, the other modes as text, feedback and check flag. Every row is cleared
        // afterwards.
        if (sq.getMode()==SQMODE.ZUORDNUNG || sq.getMode()==SQMODE.MULTICHOICE || sq.getMode()==SQMODE.SINGLECHOICE) {
            boolean added=false;
            for (InputMC inp : inputsMC) {
                if (!inp.feld1.isEmpty() || !inp.feld2.isEmpty()) {
                    added = true;
                    AnswerDTO a = new AnswerDTO();
                    if (sq.getMode() == SQMODE.ZUORDNUNG) {
                        a.setText(inp.feld1);
                        a.setAnswer(inp.feld2);
                    } else {
                        a.setText(inp.feld1);
                        a.setFeedback(inp.feld2);
                        a.setCheck(inp.check);
                    }
                    sq.getAnswers().add(a);
                    a.setParent(sq);
                }
                inp.check = false;
                inp.feld1 = "";
                inp.feld2 = "";
            }
            // Fractions are recomputed only when a row was added.
            if (added) autoFraction(sq);

        }
        // trim nur für ZUORDNUNG
        if (sq.getMode()==SQMODE.ZUORDNUNG) {
            // Trims text and answer of every matching answer, including ones added earlier.
            for (AnswerDTO a : sq.getAnswers()) {
                a.setText(a.getText().trim());
                a.setAnswer(a.getAnswer().trim());
            }
        }
    }


}
