/*
 * Carries a user profile as plain mutable fields with a getter and setter for each. Text fields
 * default to empty strings, numbers to zero and flags to false, so a field is null only if a
 * setter is given null.
 */
package velverix.activitysdk;

/**
 * The app user's profile, as ContextSdk.setUser sends it and getUser reads it back.
 */
public class User {
    private String name = "";
    private String email = "";
    private String phone = "";
    private String gender = "";
    /**
     * A long with no unit checked here: the setter takes any value, and zero is the unset default.
     */
    private long dob = 0;
    private boolean employed = false;
    private String employmentType = "";
    private String educationType = "";
    private boolean married = false;
    /**
     * Kept apart from dob, and neither setter derives or checks one from the other, so the two can
     * disagree.
     */
    private int age = 0;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getEmail() {
        return email;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    public String getPhone() {
        return phone;
    }

    public void setPhone(String phone) {
        this.phone = phone;
    }

    public String getGender() {
        return gender;
    }

    public void setGender(String gender) {
        this.gender = gender;
    }

    public long getDob() {
        return dob;
    }

    public void setDob(long dob) {
        this.dob = dob;
    }

    /**
     * Independent of employmentType: setting either one leaves the other as it was.
     */
    public boolean isEmployed() {
        return employed;
    }

    public void setEmployed(boolean employed) {
        this.employed = employed;
    }

    public String getEmploymentType() {
        return employmentType;
    }

    public void setEmploymentType(String employmentType) {
        this.employmentType = employmentType;
    }

    public String getEducationType() {
        return educationType;
    }

    public void setEducationType(String educationType) {
        this.educationType = educationType;
    }

    public boolean isMarried() {
        return married;
    }

    public void setMarried(boolean married) {
        this.married = married;
    }

    public int getAge() {
        return age;
    }

    public void setAge(int age) {
        this.age = age;
    }
}
