/*
 * Ordered container of ShortCut entries that the builder class fills through addShortcut; XStream
 * writes it as the root of the XML file.
 */
package serviceimpl.tools.ShortcutsGenerator;

import java.util.ArrayList;
import java.util.List;

public class ShortCuts {


    public void ShortCuts() {
        List = new ArrayList<>();
    }

    /**
     * Appends in call order, so the XML lists entries in the order they were added.
     */
    void addShortcut(ShortCut shortCut) {
        List.add(shortCut);
    }


    private List<ShortCut> List = new ArrayList<>();

    public List<ShortCut> getShortCuts() {
        return List;
    }

    public void setShortCuts(List<ShortCut> shortCuts) {
        List = shortCuts;
    }
}
