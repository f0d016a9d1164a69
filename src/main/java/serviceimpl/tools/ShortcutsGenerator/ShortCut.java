/*
 * Data holder for one entry: display name, description, target path, argument string, working
 * directory and kind. XStream serializes it by field name into the XML read by the builder
 * executable, so field names such as ExePath and Args become XML element names.
 */
package serviceimpl.tools.ShortcutsGenerator;

public class ShortCut {

    private String Name;
    private String Description;

    public String getName() {
        return Name;
    }

    private String ExePath;
    private String Args;
    private String WorkingDir;

    private DaletPlusShortcutsBuilder.Type Type;

    /**
     * Values are stored as given with no checks. Callers pass "" for no arguments, or text with a
     * leading space such as " -r DispatchServer".
     */
    public ShortCut(String Name, String Description, String ExePath, String Args, String WorkingDir, DaletPlusShortcutsBuilder.Type type) {
        this.Name = Name;
        this.Description = Description;
        this.ExePath = ExePath;
        this.Args = Args;
        this.WorkingDir = WorkingDir;
        Type = type;
    }


    public void setName(String name) {
        Name = name;
    }

    public String getDescription() {
        return Description;
    }

    public void setDescription(String description) {
        Description = description;
    }


    public String getExePath() {
        return ExePath;
    }

    public void setExePath(String exePath) {
        ExePath = exePath;
    }

    public String getArgs() {
        return Args;
    }

    public void setArgs(String args) {
        Args = args;
    }

    public DaletPlusShortcutsBuilder.Type getType() {
        return Type;
    }

    public void setType(DaletPlusShortcutsBuilder.Type type) {
        Type = type;
    }
}
