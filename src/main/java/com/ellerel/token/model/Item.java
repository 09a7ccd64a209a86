/*
 * Holds the studies and optional history of one token item as plain Jackson-mapped beans, with
 * property names taken from the getters and setters. Studies and History carry the same four
 * string fields, which RequestValidator checks with the same rules. Each nested Builder fills only
 * study and storage and hands back its single instance, so accnum and patient must be set through
 * the setters.
 */
package com.ellerel.token.model;

import com.fasterxml.jackson.annotation.JsonInclude;

import java.util.List;

/**
 * NON_NULL leaves unset properties out of serialized JSON rather than writing them as null.
 */
@JsonInclude(JsonInclude.Include.NON_NULL)
public class Item {

    /**
     * Fields are package-private, so same-package code can read them without the getters.
     */
    Studies studies;
    /**
     * A null list and an empty one differ: the validator accepts null but rejects empty.
     */
    List<History> history;


    public Studies getStudies() {
        return studies;
    }

    public void setStudies(Studies studies) {
        this.studies = studies;
    }

    public List<History> getHistory() {
        return history;
    }

    public void setHistory(List<History> history) {
        this.history = history;
    }


    @JsonInclude(JsonInclude.Include.NON_NULL)
    public static class Studies {

        String accnum;
        String patient;
        String study;
        String storage;


        public String getAccnum() {
            return accnum;
        }

        public void setAccnum(String accnum) {
            this.accnum = accnum;
        }

        public String getPatient() {
            return patient;
        }

        public void setPatient(String patient) {
            this.patient = patient;
        }

        public String getStudy() {
            return study;
        }

        public void setStudy(String study) {
            this.study = study;
        }

        public String getStorage() {
            return storage;
        }

        public void setStorage(String storage) {
            this.storage = storage;
        }


        public static class Builder {

            /**
             * Created once per Builder; build returns this same object every time, so later with
             * calls also change anything already built.
             */
            private Studies studies = new Studies();

            public Builder withStudy(String study) {
                studies.setStudy(study);
                return this;
            }

            public Builder withStorage(String storage) {
                studies.setStorage(storage);
                return this;
            }

            public Studies build() {
                return studies;
            }
        }
    }


    @JsonInclude(JsonInclude.Include.NON_NULL)
    public static class History {

        String accnum;
        String patient;
        String study;
        String storage;


        public String getAccnum() {
            return accnum;
        }

        public void setAccnum(String accnum) {
            this.accnum = accnum;
        }

        public String getPatient() {
            return patient;
        }

        public void setPatient(String patient) {
            this.patient = patient;
        }

        public String getStudy() {
            return study;
        }

        public void setStudy(String study) {
            this.study = study;
        }

        public String getStorage() {
            return storage;
        }

        public void setStorage(String storage) {
            this.storage = storage;
        }


        public static class Builder {

            /**
             * Same single-instance rule as Studies.Builder: reuse after build mutates the History
             * already returned.
             */
            private History history = new History();

            public Builder withStudy(String study) {
                history.setStudy(study);
                return this;
            }

            public Builder withStorage(String storage) {
                history.setStorage(storage);
                return this;
            }

            public History build() {
                return history;
            }
        }
    }
}
