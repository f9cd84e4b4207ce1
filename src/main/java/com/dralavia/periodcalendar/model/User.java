/*
 * A read-only holder for one user row. The no-argument constructor leaves every field at its
 * default (uid 0, null strings), while the full constructor sets all seven fields at once, and
 * nothing in this class changes them afterwards.
 */
package com.dralavia.periodcalendar.model;

/**
 * One row of the user table. Changes are written with DatabaseUtils.updateUser, so there are no
 * setters.
 */
public class User {
    private int uid;
    private String username;
    private String email;
    private String password;
    private String question;
    private String answer;
    /**
     * Kept as opaque text; this class does not parse it.
     */
    private String setting;

    public User() {
    }

    public User(int uid, String username, String email, String password, String question, String answer, String setting) {
        this.uid = uid;
        this.username = username;
        this.email = email;
        this.password = password;
        this.question = question;
        this.answer = answer;
        this.setting = setting;
    }

    public int getUid() {
        return uid;
    }

    public String getUsername() {
        return username;
    }

    public String getEmail() {
        return email;
    }

    public String getPassword() {
        return password;
    }

    public String getQuestion() {
        return question;
    }

    public String getAnswer() {
        return answer;
    }

    public String getSetting() {
        return setting;
    }
}
