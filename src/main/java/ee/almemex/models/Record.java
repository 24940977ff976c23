/*
 * Plain holder for a record's title, note, number, user name and company name; number is 0 and the
 * strings are null until set.
 */
package ee.almemex.models;

public class Record {

    private String title;
    private String note;
    private int number;
    private String userName;
    private String companyName;

    public String getTitle() {
        return title;
    }

    public String getNote() {
        return note;
    }

    public int getNumber() {
        return number;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public void setNote(String note) {
        this.note = note;
    }

    public void setNumber(int number) {
        this.number = number;
    }

    public String getUserName() {
        return userName;
    }

    public void setUserName(String userName) {
        this.userName = userName;
    }

    public String getCompanyName() {
        return companyName;
    }

    public void setCompanyName(String companyName) {
        this.companyName = companyName;
    }

    /**
     * Both change callbacks have empty bodies, so calling them does nothing; setTitle and setNote
     * do not call them.
     */
    public void onTitleChanged(String title) {
    }

    public void onNoteChanged(String note) {
    }
}
