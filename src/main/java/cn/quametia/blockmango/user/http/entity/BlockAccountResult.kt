/*
 * Declares BlockAccountResult, a class with no fields or members.
 */
package cn.quametia.blockmango.user.http.entity

class BlockAccountResult
