package app.content

// 无成员的单例对象
internal object NoOpMarker
