package jp.tellevan.varietystatusviewer.misc

import android.content.Context

import jp.tellevan.varietystatusviewer.database.DbHelper
import jp.tellevan.varietystatusviewer.database.models.DbModelBase

class SettingManager<T : DbModelBase> constructor(context: Context, dummyModel: T) {

    /** データベースヘルパ */
    private val _helper = DbHelper(context, dummyModel)

    /**
     * 設定モデルのロード(nullable)
     * @param id ID
     * @return 設定モデル
     */
    fun loadOrNull(id: Int): T? {
        // A negative id marks a model that is not stored yet, so nothing is looked up and null is
        // returned.
        if (id < 0) {
            return null
        }

        return _helper.getById(id)
    }

    /**
     * 設定モデルのロード (条件指定)
     * @param where 検索条件
     * @param values 値
     * @return 合致したモデル
     */
    fun loadByCondition(where: String, values: Array<String>): List<T> {
        return _helper.getByCondition(where, values)
    }

    /**
     * 設定モデルの保存
     * @param model 設定モデル
     */
    fun save(model: T) {
        // Insert when unsaved, then copy the assigned id back so the next save updates the same
        // row.
        if (model.id < 0) {
            // 追加
            model.id = _helper.insert(model).id
        }
        else {
            // 更新
            _helper.update(model)
        }
    }

    /**
     * 設定モデルの削除
     * @param id ID
     */
    fun delete(id: Int) {
        // Negative ids are never stored, so they are ignored.
        if (id >= 0) {
            _helper.delete(id)
        }
    }
}
