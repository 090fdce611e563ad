/*
 * Defines shared int constants: a mask with the low 16 rights bits set, and numeric request codes
 * for user-group, user, module and rights operations.
 */
package com.solrinix.purview.data;

public interface Constant {
  // all rights bits set
  int PURVIEW = 0xffff;

  // request codes
  int SYS_YHZ = 1;
  int SYS_YH = 2;
  int SYS_GETDATA = 3;
  int SYS_GETMODULE = 6;
  int SYS_ADDYHZ = 7;
  int SYS_MODIFYYHZ = 8;
  int SYS_DELETEYHZ = 9;
  int SYS_GETMODIFYYHZ = 10;

  int SYS_GETUSERGROUP = 11;
  int SYS_GETUSERGROUPMKBM = 12;
  int SYS_ADDYH = 13;
  int SYS_MODIFYYH = 14;
  int SYS_DELETEYH = 15;
  int SYS_GETMODIFYYH = 16;

  int SYS_GETCSMODULE = 17;

  /**
   * Numbering jumps from 17 to 22 here, and 4 and 5 are not assigned either.
   */
  int SYS_GETQXID = 22;

  int SYS_MODULEUSERGROUP = 23;
  int SYS_MODULEUSER = 24;

  int SYS_ADDUSERGROUPQX = 25;
  int SYS_DELUSERGROUPQX = 26;

  int SYS_ADDUSERQX = 27;
  int SYS_DELUSERQX = 28;

  int SYS_ADDMODUSERGROUP = 29;
  int SYS_ADDMODUSER = 30;

  int SYS_DELMODUSERGROUP = 31;
  int SYS_DELMODUSER = 32;
  int SYS_SAVE_USER_RIGHTS_2_USERGROUP = 33;
}
