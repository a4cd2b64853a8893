package cn.quametia.blockmango.user.event

import cn.quametia.blockmango.user.db.entity.UserRecord

/** A record chosen in the account list. */
class AccountListItemClickEvent(val userRecord: UserRecord)
