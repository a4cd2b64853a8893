package cn.quametia.u3dbedwars.framework.power.db

import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteOpenHelper
import cn.quametia.u3dbedwars.framework.base.BaseApp

/**
 * An SQLite database of the app; its users create their own tables.
 */
class Database(name: String) : SQLiteOpenHelper(BaseApp.appContext, name, null, 1) {
    override fun onCreate(db: SQLiteDatabase) {}

    override fun onUpgrade(db: SQLiteDatabase, oldVersion: Int, newVersion: Int) {}
}
