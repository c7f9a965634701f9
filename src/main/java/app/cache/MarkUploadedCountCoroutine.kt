package app.cache

/**
 * Returns the number of rows set to uploaded. Ids with no matching row are not counted.
 */
suspend fun RecordDao.markUploadedCountCoroutine(ids: MutableList<Long>): Int {
    return this.updateUploadedByIds(ids)
}
