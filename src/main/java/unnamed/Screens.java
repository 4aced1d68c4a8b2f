package unnamed;

//Screens that live as long as the program.
public final class Screens {
    public static JournalScreen journal = new JournalScreen();
}
