package cn.quametia.blockmango.user.event

import cn.quametia.blockmango.user.db.entity.UserRecord

/** A record's delete pressed in the account list. */
class AccountListItemDeleteEvent(val userRecord: UserRecord)
