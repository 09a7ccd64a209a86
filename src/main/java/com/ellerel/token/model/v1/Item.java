/*
 * JSON and Java-serializable model of one item: a single Studies record plus a list of History
 * records, both nested classes holding string fields only. Studies and History carry the same
 * fields except that Studies also has folder. Every field starts null and is filled by setters or
 * by Jackson, and NON_NULL keeps unset fields out of the written JSON.
 */
package com.ellerel.token.model.v1;

import com.fasterxml.jackson.annotation.JsonInclude;

import java.io.Serializable;
import java.util.List;

@JsonInclude(JsonInclude.Include.NON_NULL)
public class Item implements Serializable {

  /**
   * Fixed stream identifier; changing it makes instances serialized under the old value fail to
   * deserialize.
   */
  private static final long serialVersionUID = -6191621628697225728L;
  /**
   * Package-private and null until set, so with NON_NULL an item without history is written with
   * no history key at all.
   */
  Studies studies;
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
  public static class Studies implements Serializable {
    /**
     * Nested static classes are serialized as classes of their own, so each declares its own
     * identifier.
     */
    private static final long serialVersionUID = 89567351487342391L;

    public Studies() {
    }

    /**
     * Sets only study and storage; accnum, patient, file, folder and studyDate stay null and are
     * left out of JSON.
     */
    public Studies(String study, String storage) {
      this.study = study;
      this.storage = storage;
    }

    String accnum;
    String patient;
    String study;
    String storage;
    String file;
    String folder;
    String studyDate;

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

    public String getFile() {
      return file;
    }

    public void setFile(String file) {
      this.file = file;
    }

    public String getFolder() {
      return folder;
    }

    public void setFolder(String folder) {
      this.folder = folder;
    }

    public String getStudyDate() {
      return studyDate;
    }

    public void setStudyDate(String studyDate) {
      this.studyDate = studyDate;
    }

  }

  @JsonInclude(JsonInclude.Include.NON_NULL)
  public static class History implements Serializable {
    private static final long serialVersionUID = 2138961096647318414L;

    public History() {
    }

    /**
     * Same shortcut as in Studies: only study and storage are set, and the other four fields
     * remain null.
     */
    public History(String study, String storage) {
      this.study = study;
      this.storage = storage;
    }

    String accnum;
    String patient;
    String study;
    String storage;
    String file;
    String studyDate;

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

    public String getFile() {
      return file;
    }

    public void setFile(String file) {
      this.file = file;
    }

    public String getStudyDate() {
      return studyDate;
    }

    public void setStudyDate(String studyDate) {
      this.studyDate = studyDate;
    }

  }
}
