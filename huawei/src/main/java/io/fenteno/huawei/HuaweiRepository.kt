/*
 * Declares an empty repository class with no members or state.
 */
package io.fenteno.huawei

class HuaweiRepository {

}
